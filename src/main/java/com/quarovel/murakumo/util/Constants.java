package com.quarovel.murakumo.util;

/**
 * Implemented by every class of the app; it holds no members.
 */
public interface Constants {
}
