/*
 * The contract for a whitelist strategy: editing rules, checking a URL or a certificate against
 * them, and reading the extra value of the rule that matches a URL.
 */
package com.landania.firefly.plugin.whitelist;

import android.net.http.SslCertificate;

import java.util.List;

public interface IWhiteListStrategy {

    public void updateWhiteLists(List<WhiteListItem> whiteListItems);

    public boolean checkSSLCertificate(String url, SslCertificate sslCertificate);

    public boolean checkWhiteList(String url);

    public void addWhiteList(String scheme,
                             String host,
                             String port,
                             String path,
                             String issuedby_cname, String issuedby_oname,
                             String issuedto_cname, String issuedto_oname);
    public void addWhiteLists(List<WhiteListItem> whiteListItems);

    /**
     * Returns the extra value of the first matching rule.
     */
    public String getWhiteListUrlExtra(String url);

}
