/*
 * A single whitelist rule. It holds compiled matchers for the scheme, host, port and path of a
 * URI, exact strings for the issuer and subject common and organization names of a certificate,
 * and an extra value. Both constructors convert each field the same way: "*" becomes null, which
 * matches anything; an empty value becomes a fixed literal pattern or string; anything else is
 * escaped into a regex or kept as given. matches tests a Uri, checkSSLCertificate tests a host and
 * a certificate, and equals and hashCode compare every field except extra so that lists can
 * replace rules.
 */
package com.landania.firefly.plugin.whitelist;

import android.net.Uri;
import android.net.http.SslCertificate;
import android.text.TextUtils;

import com.landania.firefly.utils.CMBCLog;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class URLPattern {
    private final static String TAG = URLPattern.class.getSimpleName();

    /**
     * Null means any scheme; otherwise the pattern must fully match Uri.getScheme(), ignoring
     * case.
     */
    public Pattern scheme;
    /**
     * Null means any host for matches, but checkSSLCertificate requires a non-null host.
     */
    public Pattern host;
    /**
     * Null matches any port. -1 matches a URI with no explicit port, because Uri.getPort() reports
     * -1 in that case.
     */
    public Integer port;
    /**
     * Compiled without CASE_INSENSITIVE, unlike scheme and host, so paths match case-sensitively.
     */
    public Pattern path;
    /**
     * Null matches any name; otherwise the name must equal the certificate's name exactly, with
     * case significant.
     */
    public String issuedBy_CName;
    public String issuedBy_OName;
    public String issuedTo_CName;
    public String issuedTo_OName;
    /**
     * Returned by the strategy's getWhiteListUrlExtra. Only the WhiteListItem constructor sets it.
     */
    public String extra;

    /**
     * For each parameter, "*" gives null (any value), empty gives the literal pattern or string,
     * and anything else gives an escaped regex or the name as given. A bad port or regex is logged
     * rather than thrown.
     */
    public URLPattern(String parm_scheme,
                      String parm_host,
                      String parm_port,
                      String parm_path,
                      String parm_issuedBy_CName,
                      String parm_issuedBy_OName,
                      String parm_issuedTo_CName,
                      String parm_issuedTo_OName) {
        try {
            // By the time the else-if runs, its isEmpty test is always false, so only "*" leads to
            // null; the same holds for every field below.
            if (TextUtils.isEmpty(parm_scheme))
                scheme = Pattern.compile("firefly@@@&&&###");
            else if (TextUtils.isEmpty(parm_scheme) || "*".equals(parm_scheme))
                scheme = null;
            else
                scheme = Pattern.compile(regexFromPattern(parm_scheme, false), Pattern.CASE_INSENSITIVE);//忽略大小写

            if (TextUtils.isEmpty(parm_host))
                host = Pattern.compile("firefly@@@&&&###");
            else if (TextUtils.isEmpty(parm_host) || "*".equals(parm_host))
                host = null;
            else {
                // "*.example.com" becomes ([a-z0-9.-]*\.)?example\.com, which matches example.com
                // and a.b.example.com but not badexample.com.
                if (parm_host.startsWith("*.")) {
                    String wildcard = "([a-z0-9.-]*\\.)?";
                    host = Pattern.compile(wildcard + regexFromPattern(parm_host.substring(2), false), Pattern.CASE_INSENSITIVE);//忽略大小写
                } else
                    host = Pattern.compile(regexFromPattern(parm_host, false), Pattern.CASE_INSENSITIVE);//忽略大小写
            }
            // Example: "" gives -1, "*" gives null, "8080" gives 8080, and "80a" throws
            // NumberFormatException, which is handled below.
            if (TextUtils.isEmpty(parm_port))
                port = -1;
            else if (TextUtils.isEmpty(parm_port) || "*".equals(parm_port))
                port = null;
            else
                port = Integer.parseInt(parm_port, 10);
            if (TextUtils.isEmpty(parm_path))
                path = Pattern.compile("firefly@@@&&&###");
            else if (TextUtils.isEmpty(parm_path) || "*".equals(parm_path) ||
                    "/*".equals(parm_path))
                path = null;
            else
                path = Pattern.compile(regexFromPattern(parm_path, true));

            // Certificate names stay plain strings and are compared with equals, not used as
            // patterns.
            if (TextUtils.isEmpty(parm_issuedBy_CName))
                issuedBy_CName = "firefly@@@&&&###";
            else if (TextUtils.isEmpty(parm_issuedBy_CName) || "*".equals(parm_issuedBy_CName))
                issuedBy_CName = null;
            else
                issuedBy_CName = parm_issuedBy_CName;

            if (TextUtils.isEmpty(parm_issuedBy_OName))
                issuedBy_OName = "firefly@@@&&&###";
            else if (TextUtils.isEmpty(parm_issuedBy_OName) || "*".equals(parm_issuedBy_OName))
                issuedBy_OName = null;
            else
                issuedBy_OName = parm_issuedBy_OName;

            if (TextUtils.isEmpty(parm_issuedTo_CName))
                issuedTo_CName = "firefly@@@&&&###";
            else if (TextUtils.isEmpty(parm_issuedTo_CName) || "*".equals(parm_issuedTo_CName))
                issuedTo_CName = null;
            else
                issuedTo_CName = parm_issuedTo_CName;

            if (TextUtils.isEmpty(parm_issuedTo_OName))
                issuedTo_OName = "firefly@@@&&&###";
            else if (TextUtils.isEmpty(parm_issuedTo_OName) || "*".equals(parm_issuedTo_OName))
                issuedTo_OName = null;
            else
                issuedTo_OName = parm_issuedTo_OName;


        } catch (NumberFormatException e) {
            // Fields assigned before the failure keep their values, and host is set to the literal
            // pattern.
            CMBCLog.e(TAG, e.getMessage(), e);
            host = Pattern.compile("firefly@@@&&&###");
        } catch (PatternSyntaxException ex) {
            CMBCLog.e(TAG, ex.getMessage(), ex);
            host = Pattern.compile("firefly@@@&&&###");
        }
        // Re-applies the empty-name default after the try, so it still holds when an exception
        // skipped the assignments above.
        if (TextUtils.isEmpty(parm_issuedBy_CName))
            this.issuedBy_CName = "firefly@@@&&&###";
        if (TextUtils.isEmpty(parm_issuedBy_OName))
            this.issuedBy_OName = "firefly@@@&&&###";
        if (TextUtils.isEmpty(parm_issuedTo_CName))
            this.issuedTo_CName = "firefly@@@&&&###";
        if (TextUtils.isEmpty(parm_issuedTo_OName))
            this.issuedTo_OName = "firefly@@@&&&###";

    }

    /**
     * Applies the same conversion as the string constructor and also copies extra.
     */
    public URLPattern(WhiteListItem item) {
        if (null != item) {

            String parm_scheme = item.scheme;
            String parm_host = item.host;
            String parm_port = item.port;
            String parm_path = item.path;
            String parm_issuedBy_CName = item.issuedBy_CName;
            String parm_issuedBy_OName = item.issuedBy_OName;
            String parm_issuedTo_CName = item.issuedTo_CName;
            String parm_issuedTo_OName = item.issuedTo_OName;
            String parm_extra = item.extra;


            try {
                if (TextUtils.isEmpty(parm_scheme))
                    scheme = Pattern.compile("firefly@@@&&&###");
                else if (TextUtils.isEmpty(parm_scheme) || "*".equals(parm_scheme))
                    scheme = null;
                else
                    scheme = Pattern.compile(regexFromPattern(parm_scheme, false), Pattern.CASE_INSENSITIVE);//忽略大小写

                if (TextUtils.isEmpty(parm_host))
                    host = Pattern.compile("firefly@@@&&&###");
                else if (TextUtils.isEmpty(parm_host) || "*".equals(parm_host))
                    host = null;
                else {
                    if (parm_host.startsWith("*.")) {
                        String wildcard = "([a-z0-9.-]*\\.)?";
                        host = Pattern.compile(wildcard + regexFromPattern(parm_host.substring(2), false), Pattern.CASE_INSENSITIVE);//忽略大小写
                    } else
                        host = Pattern.compile(regexFromPattern(parm_host, false), Pattern.CASE_INSENSITIVE);//忽略大小写
                }
                if (TextUtils.isEmpty(parm_port))
                    port = -1;
                else if (TextUtils.isEmpty(parm_port) || "*".equals(parm_port))
                    port = null;
                else
                    port = Integer.parseInt(parm_port, 10);
                if (TextUtils.isEmpty(parm_path))
                    path = Pattern.compile("firefly@@@&&&###");
                else if (TextUtils.isEmpty(parm_path) || "*".equals(parm_path) ||
                        "/*".equals(parm_path))
                    path = null;
                else
                    path = Pattern.compile(regexFromPattern(parm_path, true));

                if (TextUtils.isEmpty(parm_issuedBy_CName))
                    issuedBy_CName = "firefly@@@&&&###";
                else if (TextUtils.isEmpty(parm_issuedBy_CName) || "*".equals(parm_issuedBy_CName))
                    issuedBy_CName = null;
                else
                    issuedBy_CName = parm_issuedBy_CName;

                if (TextUtils.isEmpty(parm_issuedBy_OName))
                    issuedBy_OName = "firefly@@@&&&###";
                else if (TextUtils.isEmpty(parm_issuedBy_OName) || "*".equals(parm_issuedBy_OName))
                    issuedBy_OName = null;
                else
                    issuedBy_OName = parm_issuedBy_OName;

                if (TextUtils.isEmpty(parm_issuedTo_CName))
                    issuedTo_CName = "firefly@@@&&&###";
                else if (TextUtils.isEmpty(parm_issuedTo_CName) || "*".equals(parm_issuedTo_CName))
                    issuedTo_CName = null;
                else
                    issuedTo_CName = parm_issuedTo_CName;

                if (TextUtils.isEmpty(parm_issuedTo_OName))
                    issuedTo_OName = "firefly@@@&&&###";
                else if (TextUtils.isEmpty(parm_issuedTo_OName) || "*".equals(parm_issuedTo_OName))
                    issuedTo_OName = null;
                else
                    issuedTo_OName = parm_issuedTo_OName;

                // An empty extra leaves the field null rather than "".
                if (!TextUtils.isEmpty(parm_extra))
                    extra = parm_extra;

            } catch (NumberFormatException e) {
                CMBCLog.e(TAG, e.getMessage(), e);
                host = Pattern.compile("firefly@@@&&&###");
            } catch (PatternSyntaxException ex) {
                CMBCLog.e(TAG, ex.getMessage(), ex);
                host = Pattern.compile("firefly@@@&&&###");
            }
            if (TextUtils.isEmpty(parm_issuedBy_CName))
                this.issuedBy_CName = "firefly@@@&&&###";
            if (TextUtils.isEmpty(parm_issuedBy_OName))
                this.issuedBy_OName = "firefly@@@&&&###";
            if (TextUtils.isEmpty(parm_issuedTo_CName))
                this.issuedTo_CName = "firefly@@@&&&###";
            if (TextUtils.isEmpty(parm_issuedTo_OName))
                this.issuedTo_OName = "firefly@@@&&&###";
        }

    }

    private String regexFromPattern(String pattern, boolean allowWildcards) {
        if (TextUtils.isEmpty(pattern))
            return "";
        String specialChars = "\\.[]{}()^$?+|";

        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if ((c == '*') && (allowWildcards)) {
                regex.append(".");
            } else {
                if (specialChars.indexOf(c) > -1)
                    regex.append('\\');
            }
            // The character itself is appended after the optional backslash or dot, so '.' becomes
            // "\." and a wildcard '*' becomes ".*".
            regex.append(c);
        }
        return regex.toString();
    }

    public boolean matches(Uri uri) {
        try {
            if (((scheme == null) ||
                    ((uri.getScheme() != null) && (scheme.matcher(uri.getScheme()).matches()))) &&

                    ((host == null) ||
                            ((uri.getHost() != null) && (host.matcher(uri.getHost()).matches()))) &&

                    ((port == null) ||
                            (port.equals(Integer.valueOf(uri.getPort())))) &&

                    ((path == null) ||
                            ((uri.getPath() != null) && (path.matcher(uri.getPath()).matches()))))

                return true;
        } catch (Exception e) {
            // Any exception, such as a null uri, is treated as no match.
            CMBCLog.e(TAG, e.getMessage(), e);
        }
        return false;
    }

    /**
     * Accepts only when host is set and matches hostname, the scheme is unset or matches "https",
     * and each of the four names is unset or equal to the certificate's. Example: host
     * "*.example.com" with scheme and all names "*" accepts any certificate for "pay.example.com".
     */
    public boolean checkSSLCertificate(String hostname, SslCertificate sslCertificate) {
        if (null != sslCertificate) {
            try {
                // The scheme is tested against the literal "https", so a rule whose scheme is
                // "http" never accepts a certificate.
                if (this.host != null && this.host.matcher(hostname).matches() &&
                        (this.scheme == null || this.scheme.matcher("https").matches())
                        ) {

                    //取得颁发者名称
                    String temp_issuedBy_CName = sslCertificate.getIssuedBy().getCName();
                    String temp_issuedBy_OName = sslCertificate.getIssuedBy().getOName();

                    //取得颁发给名称
                    String temp_issuedTo_CName = sslCertificate.getIssuedTo().getCName();
                    String temp_issuedTo_OName = sslCertificate.getIssuedTo().getOName();


                    // Each test passes when the rule's name is null or equals the certificate's
                    // name. An empty rule name was turned into the literal string and is compared
                    // like any other value. A null certificate name where the rule has one makes
                    // equals throw, and the catch then yields false.
                    if (!((this.issuedBy_CName != null) && (!temp_issuedBy_CName.equals(this.issuedBy_CName))))
                        if (!((this.issuedBy_OName != null) && (!temp_issuedBy_OName.equals(this.issuedBy_OName))))
                            if (!((this.issuedTo_CName != null) && (!temp_issuedTo_CName.equals(this.issuedTo_CName))))
                                if (!((this.issuedTo_OName != null) && (!temp_issuedTo_OName.equals(this.issuedTo_OName))))
                                    return true;

                }
            } catch (Exception ex) {
                // Exceptions, such as a null hostname, give false.
                CMBCLog.e(TAG, ex.getMessage(), ex);
            }
        }
        return false;
    }

    /**
     * Prints only the non-null fields. hashCode is derived from this text, so changing the format
     * changes hashing.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (null != this.scheme)
            sb.append("scheme is: " + scheme + " ");
        if (null != this.host)
            sb.append("host is: " + host + " ");
        if (null != this.path)
            sb.append("path is: " + path + " ");
        if (null != this.port)
            sb.append("port is: " + port + " ");

        if (null != this.issuedBy_CName)
            sb.append("issuedBy_CName is: " + issuedBy_CName + " ");
        if (null != this.issuedBy_OName)
            sb.append("issuedBy_OName is: " + issuedBy_OName + " ");
        if (null != this.issuedTo_CName)
            sb.append("issuedTo_CName is: " + issuedTo_CName + " ");
        if (null != this.issuedTo_OName)
            sb.append("issuedTo_OName is: " + issuedTo_OName + " ");

        return sb.toString();
    }

    /**
     * scheme、host、path、port及证书名称都相同时，判定为相同的白名单（extra不参与比较）
     */
    @Override
    public boolean equals(Object anObject) {

        if (null == anObject)
            return false;
        if (this == anObject) {
            return true;
        }

        // Compares regex source text through pattern(), the port with equals, and the names with
        // equals; a null field equals only a null field.
        try {
            if (anObject instanceof URLPattern) {
                URLPattern anotherObj = (URLPattern) anObject;
                return (
                        ((this.scheme == null && anotherObj.scheme == null) || (this.scheme != null && anotherObj.scheme != null && this.scheme.pattern().equals(anotherObj.scheme.pattern())))
                                &&
                                ((this.host == null && anotherObj.host == null) || (this.host != null && anotherObj.host != null && this.host.pattern().equals(anotherObj.host.pattern())))
                                &&
                                ((this.path == null && anotherObj.path == null) || (this.path != null && anotherObj.path != null && this.path.pattern().equals(anotherObj.path.pattern())))
                                &&
                                ((this.port == null && anotherObj.port == null) || (this.port != null && anotherObj.port != null && this.port.equals(anotherObj.port)))
                                &&
                                ((this.issuedBy_CName == null && anotherObj.issuedBy_CName == null) || (this.issuedBy_CName != null && anotherObj.issuedBy_CName != null && this.issuedBy_CName.equals(anotherObj.issuedBy_CName)))
                                &&
                                ((this.issuedBy_OName == null && anotherObj.issuedBy_OName == null) || (this.issuedBy_OName != null && anotherObj.issuedBy_OName != null && this.issuedBy_OName.equals(anotherObj.issuedBy_OName)))
                                &&
                                ((this.issuedTo_CName == null && anotherObj.issuedTo_CName == null) || (this.issuedTo_CName != null && anotherObj.issuedTo_CName != null && this.issuedTo_CName.equals(anotherObj.issuedTo_CName)))
                                &&

                                ((this.issuedTo_OName == null && anotherObj.issuedTo_OName == null) || (this.issuedTo_OName != null && anotherObj.issuedTo_OName != null && this.issuedTo_OName.equals(anotherObj.issuedTo_OName)))

                );
            }
        } catch (Exception ex) {
            CMBCLog.e(TAG, ex.getMessage(), ex);
        }

        return false;
    }

    /**
     * Agrees with equals because toString prints exactly the fields that equals compares, without
     * extra, and Pattern.toString returns the source text.
     */
    @Override
    public int hashCode() {
        // 与equals保持一致：内容相同的实例哈希值相同
        String s = this.toString();
        // The text is empty only when every field is null; "".hashCode() would be 0 as well.
        if (!TextUtils.isEmpty(s))
            return s.hashCode();
        else
            return 0;
    }
}
