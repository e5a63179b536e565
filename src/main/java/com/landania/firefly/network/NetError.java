/*
 * Classifies failures into integer error codes and turns codes into display text. getErrorCode
 * maps a Throwable to one of the constants. The Context overload of getErrorMsg turns a code into
 * a localized string resource. The String overload wraps a business code and a three-digit code
 * from the private overload in brackets. Both text overloads treat any code from 100 to 599 as an
 * HTTP status and let it override their switch result. The class holds no state, so every method
 * is a pure lookup.
 */
package com.landania.firefly.network;

import android.content.Context;

import com.lorvatix.mobile.cmbc.CodeException;
import com.landania.firefly.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.ParseException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;

import org.json.JSONException;

/**
 * This class contains a list of error codes that might happen while using our SDK.
 *
 */
public class NetError {
    private static final String TAG = NetError.class.getSimpleName();

    public static final int NET_SUCCESS = 200;
    //注意！！！！！！
    //新添加的错误码，请在这里和getErrorMsg()里添加说明
    //考虑到可读性，这里没按从小到大的顺序排列
    public static final int RESPONSE_IS_NULL = 100008;
    /**
     * Library codes sit between 100001 and 100037, well above 599. That keeps them out of the 100
     * to 599 band that both getErrorMsg overloads reserve for HTTP statuses.
     */
    public static final int NET_NOT_AVALIBLE = 100010;
    public static final int PARSE_EXCEPTION = 100009;
    public static final int JSON_EXCEPTION = 100011;
    public static final int URL_IS_EMPTY = 100014;
    public static final int URL_IS_ILLEGAL = 100033;
    public static final int IO_EXCEPTION = 100007;
    public static final int FILE_NOT_FOUNED = 100019;
    public static final int FILE_RENAME_FAILED = 100018;
    /**
     * 下载灰度皮肤失败
     */
    public static final int DOWNLOAD_HUILIFE_SKIN_FAILED = 100021;
    public static final int CHECK_MD5_FAILED = 100020;
    public static final int SSL_EXCEPTION = 100006;
    public static final int SSL_HANDSHAKE_EXCEPTION = 100022;
    public static final int SSL_KEY_EXCEPTION = 100023;
    public static final int SSL_PROTOCOL_EXCEPTION = 100024;
    public static final int SSL_PEER_UNVERIFIED_EXCEPTION = 100015;
    public static final int SOCKET_EXCEPTION = 100005;
    public static final int SOCKET_TIMEOUT_EXCEPTION = 100003;
    public static final int NULL_POINTER_EXCEPTION = 100002;
    public static final int ILLEGAL_STATE_EXCEPTION = 100012;
    public static final int CLIENT_PROTOCOL_EXCEPTION = 100004;
    public static final int UNSUPPORTED_ENCODING_EXCEPTION = 100013;
    public static final int ILLEGAL_BLOCK_SIZE_EXCEPTION = 100016;
    public static final int BAD_PADDING_EXCEPTION = 100017;
    /**
     * getErrorCode returns this for a null Throwable or for any type its instanceof chain doesn't
     * match.
     */
    public static final int DEFAULT_ERROR_CODE = 100001;
    private static final int BASE_ERROR_CODE = 100000;
    public static final int SDCARD_NOT_MOUNTED = 100026;
    public static final int MERGED_APP_FAILED = 100027;
    public static final int ENCRYPT_KEY_MISSING = 100028;
    public static final int DB_EXCEPTION = 100029;
    public static final int NO_RESULT = 100030;
    public static final int CODE_EXCEPTION = 100031;
    public static final int SECURITY_EXCEPTION = 100032;
    public static final int OOM_ERROR = 100034;
    public static final int EXCEPTION_ERROR = 100035;
    public static final int SESSION_TIME_OUT = 100036;
    public static final int ILLEGAL_ARGUMENT_EXCEPTION = 100025;
    public static final int DATA_PROCESS_STRATEGY_IS_NULL = 100037;

    /**
     * Starts from the default network-error resource and lets the switch replace it. Codes with no
     * case, such as FILE_NOT_FOUNED, CODE_EXCEPTION or ILLEGAL_ARGUMENT_EXCEPTION, keep the
     * default text. The context must be non-null because its resources are read below.
     */
    public static String getErrorMsg(Context context, int errorCode) {
        int errorMsg;
        errorMsg = R.string.fw_neterror_default_net_error;// 默认信息
        switch (errorCode) {
            case NULL_POINTER_EXCEPTION:
                errorMsg = R.string.fw_neterror_null_pointer;
                break;
            case SOCKET_TIMEOUT_EXCEPTION:
                errorMsg = R.string.fw_neterror_socket_time_out;
                break;
            case CLIENT_PROTOCOL_EXCEPTION:
                errorMsg = R.string.fw_neterror_client_protocal_exception;
                break;
            case SOCKET_EXCEPTION:
                errorMsg = R.string.fw_neterror_socket_exception;
                break;
            case URL_IS_EMPTY:
                errorMsg = R.string.fw_neterror_url_is_empty;
                break;
            case SSL_KEY_EXCEPTION:
                errorMsg = R.string.fw_ssl_key_exception;
                break;
            case SSL_HANDSHAKE_EXCEPTION:
                errorMsg = R.string.fw_ssl_handshake_exception;
                break;
            case SSL_PROTOCOL_EXCEPTION:
                errorMsg = R.string.fw_ssl_protocol_exception;
                break;
            case SSL_EXCEPTION:
                errorMsg = R.string.fw_neterror_ssl_exception;
                break;
            case RESPONSE_IS_NULL:
                errorMsg = R.string.fw_neterror_response_null;
                break;
            case IO_EXCEPTION:
                errorMsg = R.string.fw_neterror_io_exception;
                break;
            case NET_NOT_AVALIBLE:
                errorMsg = R.string.fw_neterror_net_invalid;
                break;
            case PARSE_EXCEPTION:
                errorMsg = R.string.fw_neterror_parse_exception;
                break;
            case ILLEGAL_STATE_EXCEPTION:
                errorMsg = R.string.fw_neterror_illegal_state_exception;
                break;
            case JSON_EXCEPTION:
                errorMsg = R.string.fw_neterror_json_exception;
                break;
            case UNSUPPORTED_ENCODING_EXCEPTION:
                errorMsg = R.string.fw_unsupported_Encoding;
                break;
            case SSL_PEER_UNVERIFIED_EXCEPTION:
                errorMsg = R.string.fw_neterror_ssl_peer_unverified_exception;
                break;
            case ILLEGAL_BLOCK_SIZE_EXCEPTION:
                errorMsg = R.string.fw_illegal_block_size_exception;
                break;
            case BAD_PADDING_EXCEPTION:
                errorMsg = R.string.fw_bad_padding_exception;
                break;
            case ENCRYPT_KEY_MISSING:
                errorMsg = R.string.fw_encrypt_key_missing;
                break;
            case DB_EXCEPTION:
                errorMsg = R.string.fw_db_exception;
                break;
            case NO_RESULT:
                errorMsg = R.string.fw_neterror_ssl_peer_unverified_exception;
                break;
            case URL_IS_ILLEGAL:
                errorMsg = R.string.fw_neterror_url_is_illegal;
                break;
            case OOM_ERROR:
                errorMsg = R.string.fw_neterror_oom;
                break;
            case EXCEPTION_ERROR:
                errorMsg = R.string.fw_neterror_exception;
                break;
            case SESSION_TIME_OUT:
                errorMsg = R.string.fw_neterror_session_time_out;
                break;
            case DATA_PROCESS_STRATEGY_IS_NULL:
                errorMsg = R.string.fw_data_process_strategy_is_null;
                break;
            default:
        }
        // This check runs after the switch, so an HTTP status such as 404 always gets the generic
        // server-error text. Library codes are all above 599 and never take this branch.
        if (errorCode < 600 && errorCode >= 100) {
            //服务返回错误
            errorMsg = R.string.fw_neterror_http_error;
        }

        String errorMsgStr = context.getResources().getString(errorMsg);
        // Only HTTP statuses get their number appended. For example, 503 yields the server-error
        // text followed by "[503]", while a library code returns the bare resource text.
        if (errorCode < 600 && errorCode >= 100) {
            //服务返回错误,拼接错误码
            errorMsgStr += "[" + errorCode + "]";
        }
        return errorMsgStr;
    }

    /**
     * Gives codes a three-digit string for composite error codes. These strings are not derived
     * from the constant values: IO_EXCEPTION (100007) gives "016" and SOCKET_TIMEOUT_EXCEPTION
     * (100003) gives "004", so a new code needs its own case here.
     */
    private static String getErrorMsg(int errorCode) {
        String errorMsg;
        // This is the fallback for any code without a case below, for example
        // ILLEGAL_ARGUMENT_EXCEPTION, DB_EXCEPTION or NO_RESULT.
        errorMsg = "099";
        switch (errorCode) {
            case NULL_POINTER_EXCEPTION:
                errorMsg = "003";
                break;
            case SOCKET_TIMEOUT_EXCEPTION:
                errorMsg = "004";
                break;
            case CLIENT_PROTOCOL_EXCEPTION:
                errorMsg = "005";
                break;
            case SOCKET_EXCEPTION:
                errorMsg = "006";
                break;
            case SSL_EXCEPTION:
                errorMsg = "007";
                break;
            case RESPONSE_IS_NULL:
                errorMsg = "008";
                break;
            case PARSE_EXCEPTION:
                errorMsg = "009";
                break;
            case NET_NOT_AVALIBLE:
                errorMsg = "010";
                break;
            case JSON_EXCEPTION:
                errorMsg = "011";
                break;
            case ILLEGAL_STATE_EXCEPTION:
                errorMsg = "012";
                break;
            case UNSUPPORTED_ENCODING_EXCEPTION:
                errorMsg = "013";
                break;
            case URL_IS_EMPTY:
                errorMsg = "014";
                break;
            case SSL_PEER_UNVERIFIED_EXCEPTION:
                errorMsg = "015";
                break;
            case IO_EXCEPTION:
                errorMsg = "016";
                break;
            case ILLEGAL_BLOCK_SIZE_EXCEPTION:
                errorMsg = "017";
                break;
            case BAD_PADDING_EXCEPTION:
                errorMsg = "018";
                break;
            case FILE_RENAME_FAILED:
                errorMsg = "019";
                break;
            case FILE_NOT_FOUNED:
                errorMsg = "020";
                break;
            case CHECK_MD5_FAILED:
                errorMsg = "021";
                break;
            case SSL_HANDSHAKE_EXCEPTION:
                errorMsg = "022";
                break;
            case SSL_KEY_EXCEPTION:
                errorMsg = "023";
                break;
            case SSL_PROTOCOL_EXCEPTION:
                errorMsg = "024";
                break;
            case SDCARD_NOT_MOUNTED:
                errorMsg = "026";
                break;
            case SECURITY_EXCEPTION:
                errorMsg = "029";
                break;
            case URL_IS_ILLEGAL:
                errorMsg = "030";
                break;
            case OOM_ERROR:
                errorMsg = "027";
                break;
            case EXCEPTION_ERROR:
                errorMsg = "028";
                break;
            default:
                break;
        }
        // An HTTP status replaces the switch result with its own decimal digits, so 404 becomes
        // "404" and stays three characters wide like the library codes.
        if (errorCode < 600 && errorCode >= 100) {
            //服务返回错误
            errorMsg = errorCode + "";
        }
        return errorMsg;
    }

    /**
     * 返回业务代码和错误代码拼接的错误码
     */
    public static String getErrorMsg(String businessCode, int errorCode) {
        // Worked example: business code "AB" with SOCKET_TIMEOUT_EXCEPTION gives "[AB004]", and
        // with 500 it gives "[AB500]". A null businessCode is concatenated as the text "null".
        String errorCodeStr = "[";
        errorCodeStr += businessCode;
        errorCodeStr += NetError.getErrorMsg(errorCode);
        errorCodeStr += "]";
        return errorCodeStr;
    }

    /**
     * Matches only these four codes; SSL_PEER_UNVERIFIED_EXCEPTION is not counted.
     */
    public static boolean isSSLError(int code) {
        return code == SSL_EXCEPTION || code == SSL_HANDSHAKE_EXCEPTION || code == SSL_KEY_EXCEPTION || code == SSL_PROTOCOL_EXCEPTION;
    }

    /**
     * The instanceof tests run top to bottom and the first match wins, so a subclass must be
     * tested before its superclass. Only the Throwable itself is examined, never its cause.
     */
    public static int getErrorCode(Throwable e) {
        int code = NetError.DEFAULT_ERROR_CODE;
        if (e != null) {
            if (e instanceof NullPointerException) {
                code = NetError.NULL_POINTER_EXCEPTION;
            } else if (e instanceof SocketTimeoutException) {
                code = NetError.SOCKET_TIMEOUT_EXCEPTION;
            } else if (e instanceof SocketException) {
                code = NetError.SOCKET_EXCEPTION;
            } else if (e instanceof SSLHandshakeException) {
                // SSLHandshakeException, SSLKeyException, SSLProtocolException and
                // SSLPeerUnverifiedException all extend SSLException. They are tested first
                // because the SSLException branch would otherwise catch each one.
                code = NetError.SSL_HANDSHAKE_EXCEPTION;
            } else if (e instanceof SSLKeyException) {
                code = NetError.SSL_KEY_EXCEPTION;
            } else if (e instanceof SSLProtocolException) {
                code = NetError.SSL_PROTOCOL_EXCEPTION;
            } else if (e instanceof SSLPeerUnverifiedException) {
                code = NetError.SSL_PEER_UNVERIFIED_EXCEPTION;
            } else if (e instanceof SSLException) {
                code = NetError.SSL_EXCEPTION;
            } else if (e instanceof ParseException) {
                code = NetError.PARSE_EXCEPTION;
            } else if (e instanceof JSONException) {
                code = NetError.JSON_EXCEPTION;
            } else if (e instanceof IllegalStateException) {
                code = NetError.ILLEGAL_STATE_EXCEPTION;
            } else if (e instanceof UnsupportedEncodingException) {
                code = NetError.UNSUPPORTED_ENCODING_EXCEPTION;
            } else if (e instanceof IllegalBlockSizeException) {
                code = NetError.ILLEGAL_BLOCK_SIZE_EXCEPTION;
            } else if (e instanceof BadPaddingException) {
                code = NetError.BAD_PADDING_EXCEPTION;
            } else if (e instanceof FileNotFoundException) {
                code = NetError.FILE_NOT_FOUNED;
            } else if (e instanceof IOException) {
                // Reached only by IOExceptions not matched earlier. SocketTimeoutException,
                // SocketException, the SSL types, UnsupportedEncodingException and
                // FileNotFoundException are all IOException subclasses, so they must keep their
                // places above this branch.
                code = NetError.IO_EXCEPTION;
            } else if (e instanceof IllegalArgumentException) {
                code = NetError.ILLEGAL_ARGUMENT_EXCEPTION;
            } else if (e instanceof CodeException) {
                code = NetError.CODE_EXCEPTION;
            } else if (e instanceof SecurityException) {
                code = NetError.SECURITY_EXCEPTION;
            } else if (e instanceof OutOfMemoryError) {
                // The Throwable parameter admits Errors. OutOfMemoryError maps to OOM_ERROR, and
                // any other Error falls through to DEFAULT_ERROR_CODE.
                code = NetError.OOM_ERROR;
            }
        }
        return code;
    }

}
