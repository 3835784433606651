// Stand-in for the IronSource SDK's error, which no registry serves.
package com.ironsource.mediationsdk.logger

class IronSourceError(val errorCode: Int, val errorMessage: String?)
