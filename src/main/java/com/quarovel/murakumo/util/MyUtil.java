package com.quarovel.murakumo.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.core.content.ContextCompat;

import com.quarovel.murakumo.R;
import com.quarovel.murakumo.entity.ColorDataManager;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyUtil implements Constants {
    /**
     * Android内で使用されている半角記号と全角記号の配列に使用可能な対応文字を追加
     */
    private static final String HAN_CODE = "\"*/:<>?\\|#%.";
    private static final String ZEN_CODE =
            "\u201d\uff0a\uff0f\uff1a\uff1c\uff1e\uff1f\uff3c\uff5c\uff03\uff05\uff0e";

    /**
     * ユーザーがMurakumoのデータを格納する基準となるパスを返す
     *
     * @param context コンテキスト
     * @return 基準パス
     */
    public static String getRootPath(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPreferences.getString("key_destination_folder",
                Environment.getExternalStorageDirectory().getPath() + File.separator + "Murakumo");
    }

    /**
     * アプリケーションのバージョン名を返す
     *
     * @param context コンテクスト
     * @return バージョン名
     */
    public static String getVersionName(Context context) {
        PackageManager pm = context.getPackageManager();
        String versionName = "";

        try {
            versionName = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    /**
     * 指定したパッケージが有効かどうかを取得する
     *
     * @param context     コンテクスト
     * @param packageName パッケージ
     * @return true=有効、false=無効
     */
    public static boolean isEnabledSetting(Context context, String packageName) {
        boolean result = false;
        PackageManager pm = context.getPackageManager();

        // 引数のパッケージの現在の有効設定値を取得する
        int setting = pm.getApplicationEnabledSetting(packageName);

        if (setting == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
            // AndroidManifest.xmlのdefinitionの値で表されている状態
            result = true;
        } else if (setting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            // 有効な状態
            result = true;
        }

        return result;
    }

    /**
     * 文字列からサロゲートペアを削除する
     * @param str 文字列
     * @return 削除した文字列
     */
    public static String deleteSurrogateChar(String str) {
        StringBuilder stringBuilder;
        Matcher m = Pattern.compile("[\\u0000-\\uFFFF]*").matcher(str);

        if (m.matches()) {
            // 入力された文字列がサロゲートペアでない
            stringBuilder = new StringBuilder(str);
        } else {
            stringBuilder = new StringBuilder();
            int i = 0;

            while (str.length() > i) {
                String s = str.substring(i, i + 1);

                if (!isSurrogate(s)) {
                    stringBuilder.append(str.charAt(i));
                } else {
                    i++;
                }

                i++;
            }
        }

        return stringBuilder.toString();
    }

    /**
     * サロゲートペアかをチェックする
     *
     * @param s サロゲートペアのチェックを行う文字列
     * @return true=サロゲートペア、false=サロゲートペアでない
     */
    private static boolean isSurrogate(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);

            if (0xD800 <= c && 0xE000 > c) {
                return true;
            }
        }

        // サロゲートペアでない
        return false;
    }

    /**
     * 半角記号を全角記号に変換する
     *
     * @param st 変換を行う文字列
     * @return 全角記号に変換した文字列
     */
    public static String toZenCode(String st) {
        char ch;
        int index;
        StringBuilder stringBuilder = new StringBuilder();

        for (int i = 0; i < st.length(); i++) {
            ch = st.charAt(i);
            index = HAN_CODE.indexOf(ch);

            if (index != -1) {
                ch = ZEN_CODE.charAt(index);
            }

            stringBuilder.append(ch);
        }

        return stringBuilder.toString();
    }

    /**
     * 全角記号を半角記号に変換する
     *
     * @param st 変換を行う文字列
     * @return 半角記号に変換した文字列
     */
    public static String toHanCode(String st) {
        char ch;
        int index;
        StringBuilder stringBuilder = new StringBuilder();

        for (int i = 0; i < st.length(); i++) {
            ch = st.charAt(i);
            index = ZEN_CODE.indexOf(ch);

            if (index != -1) {
                ch = HAN_CODE.charAt(index);
            }

            stringBuilder.append(ch);
        }

        return stringBuilder.toString();
    }

    /**
     * 文字列の中から指定した文字を一番最後のものだけ置換する
     *
     * @param text        処理対象のテキスト
     * @param searchTerm  置換元文字
     * @param replaceWith 置換後文字
     * @return 置換した文字列
     */
    public static String replaceLast(String text, String searchTerm, String replaceWith) {
        int pos = text.lastIndexOf(searchTerm);

        if (pos > -1) {
            text = text.substring(0, pos)
                    + replaceWith
                    + text.substring(pos + searchTerm.length());
        }

        return text;
    }

    /**
     * ファイル名から拡張子部分を取り出す
     *
     * @param fileName ファイル名
     * @return 拡張子（"mp3"形式）
     */
    public static String getExtension(String fileName) {
        if (fileName == null)
            return null;

        int pos = fileName.lastIndexOf(".");

        if (pos != -1)
            return fileName.substring(pos + 1);

        return null;
    }

    /**
     * ファイル名に使用できない文字が使用されているか
     *
     * @param fileName ファイル名
     * @return true = 使用できない文字が使用されている、false = 使用できない文字は使用されていない
     */
    public static boolean isBadFileName(String fileName) {
        String[] wordsChecked = {"\"", "*", "/", ":", "<", ">", "?", "\\", "|"};

        for (String word : wordsChecked) {
            if (fileName.contains(word)) {
                return true;
            }
        }

        return false;
    }

    /**
     * MIMEタイプを返す
     *
     * @param url URL
     * @return MIMEタイプ
     */
    public static String getMimeType(String url) {
        if (url == null)
            return null;

        MimeTypeMap mime = MimeTypeMap.getSingleton();
        /*
         * URLから"拡張子のみ"抜き取る
         */
        String extension = getExtension(url.split("\\?")[0]);

        return mime.getMimeTypeFromExtension(extension);
    }

    /**
     * ファイル名を取得する
     *
     * @param url URL
     * @return ファイル名
     */
    public static String getFileNameFromUrl(String url) {
        String result = null;

        try {
            URL parsedUrl = new URL(url);
            String file = parsedUrl.getPath();
            String[] strings = file.split("/", -1);

            if (strings.length > 0) {
                result = strings[strings.length - 1];
            }

            int paramIndex = 0;

            if (result != null) {
                paramIndex = result.indexOf("?");
            }

            if (paramIndex > -1) {
                // ファイル名からURLのパラメーターを除く
                if (result != null) {
                    result = result.substring(0, result.indexOf("?"));
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static int getFileType(File file) {
        if (file.isDirectory()) {
            // ディレクトリの場合
            return 1;
        }

        String extension = getExtension(file.getName());

        return checkFileType(extension);
    }

    public static int getFileType(String name) {
        String extension = getExtension(name);

        return checkFileType(extension);
    }

    /**
     * 拡張子からファイルタイプを取得する
     * （0=不明、1=フォルダ、2=動画、3=音声、4=画像、5=ドキュメント、6=圧縮）
     *
     * @param extension 拡張子（最初のピリオドは無し）
     * @return ファイルタイプ
     */
    private static int checkFileType(String extension) {

        if (extension == null) {
            return 0;
        }

        switch (extension.toLowerCase()) {
            /*
             * 画像ファイル判定
             */
            case "jpg":
            case "jpeg":
            case "png":
            case "gif":
            case "bmp":
                return 4;

            /*
             * 音声ファイル判定
             */
            case "mp3":
            case "mid":
            case "xmf":
            case "rtx":
            case "ota":
            case "imy":
            case "ogg":
            case "aac":
            case "m4a":
            case "flac":
            case "aiff":
            case "rtttl":
            case "wma":
            case "wav":
            case "wv":
            case "mpc":
            case "ape":
            case "tta":
            case "mxmf":
                return 3;

            /*
             * ドキュメントファイル判定
             */
            case "doc":
            case "docm":
            case "docx":
            case "txt":
            case "pdf":
            case "pps":
            case "ppsm":
            case "ppsx":
            case "ppt":
            case "pptm":
            case "pptx":
            case "xls":
            case "xlsm":
            case "xlsx":
            case "csv":
            case "eml":
            case "ods":
            case "odp":
            case "odt":
            case "rtf":
            case "log":
                return 5;

            /*
             * 動画ファイル判定
             */
            case "3gp":
            case "mp4":
            case "avi":
            case "f4v":
            case "flv":
            case "mkv":
            case "mov":
            case "xvid":
            case "wmv":
            case "mpeg":
            case "divx":
            case "vob":
            case "webm":
                return 2;

            /*
             * 圧縮ファイル判定
             */
            case "7z":
            case "lzh":
            case "rar":
            case "zip":
                return 6;
        }

        return 0;
    }

    /**
     * ファイルサイズを文字列で出力する
     *
     * @param byteSize ファイルサイズ（バイト）
     * @return ファイルサイズ文字列
     */
    public static String getFileSize(long byteSize) {
        float size = byteSize;
        String unit = "B";
        if (byteSize > 1000) {
            size /= 1024;
            unit = "KB";

            if (size > 1000) {
                size /= 1024;
                unit = "MB";

                if (size > 1000) {
                    size /= 1024;
                    unit = "GB";
                }
            }
        }

        // 小数点以下を表示
        return String.format(Locale.US, "%.1f ", size) + unit;
    }

    /**
     * オンラインかどうかをチェックする
     *
     * @param context コンテキスト
     * @return true：オンライン、false：オフライン
     */
    public static boolean isOnline(Context context) {
        // チェッククラスのインスタンスを生成
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info;
        if (cm != null) {
            info = cm.getActiveNetworkInfo();
        } else {
            info = null;
        }

        return info != null && info.isConnected();
    }

    /**
     * Wi-Fi環境かチェック
     *
     * @param context コンテキスト
     * @return true：Wi-Fi、false：不明
     */
    public static boolean isWifi(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info;
        if (cm != null) {
            info = cm.getActiveNetworkInfo();
        } else {
            info = null;
        }

        return info != null && info.getTypeName().equals("WIFI");
    }

    /**
     * Androidシステムの使用言語が日本語かチェック
     *
     * @param context コンテキスト
     * @return true：日本語、false：日本語以外
     */
    public static boolean isJapanese(Context context) {
        /*
         * 日本語かどうかの判定基準
         * リソースのlanguage文字列が"ja"なら日本語と判定
         */
        return context.getString(R.string.language).equals("ja");
    }

    /**
     * 指定した色付きカラードロワブルを返す
     *
     * @param context        コンテクスト
     * @param item           ドロワブルのリソースID
     * @param colorThemeKey  カラーテーマキー
     * @return 色付きカラードロワブル
     */
    public static Drawable getColoredDrawable(Context context, int item, int colorThemeKey) {
        Drawable drawable;
        int color;

        String colorData = ColorDataManager.getColorData(context, colorThemeKey);
        drawable = ContextCompat.getDrawable(context, item);
        if (drawable != null) {
            // 同じリソースの他のドロワブルに色が移らないようにする
            drawable = drawable.mutate();
            color = Color.parseColor(colorData);
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        return drawable;
    }
    /**
     * サムネイルを作成する
     *
     * @param context コンテキスト
     * @param file    ファイル
     */
    public static void insertThumbnail(Context context, File file) {
        int fileType = getFileType(file);
        ContentResolver resolver = context.getContentResolver();
        ContentValues contentValues = new ContentValues();

        switch (fileType) {
            case 2:
                // 動画サムネイル生成
                contentValues.put(MediaStore.Video.Media.DATA, file.getPath());
                resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
                break;
            case 4:
                // 画像サムネイル生成
                contentValues.put(MediaStore.Images.Media.DATA, file.getPath());
                resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                break;
            default:
                break;
        }
    }

    /**
     * dpをpxに変換する
     *
     * @param context コンテキスト
     * @param dp      dp
     * @return px
     */
    public static int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;

        return (int) (dp * density);
    }

    /**
     * ID認証を行う
     *
     * @param context コンテキスト
     * @return true = 認証に成功、false = 認証に失敗
     */
    public static boolean checkAdId(Context context) {
        boolean result = false;
        String packageName = context.getPackageName();
        MessageDigest md;
        StringBuilder stringBuilder = null;

        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            md = null;
        }

        if (md != null) {
            md.update(packageName.getBytes());
            // バイト配列でダイジェストしたハッシュ値を取得
            byte[] digest = md.digest();

            stringBuilder = new StringBuilder();
            for (byte b : digest) {
                stringBuilder.append(String.format("%02x", b));
            }
        }

        if (stringBuilder != null) {
            if (stringBuilder.toString().equals("13ab4cf56106a4b3259e0565717d871e2f1b57acf8366dfcfced9f8358c12ad2")) {
                // 認証完了
                result = true;
            }
        }

        return result;
    }
}
