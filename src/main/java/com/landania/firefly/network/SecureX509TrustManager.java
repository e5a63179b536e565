/*
 * Decides whether a server's certificate chain is accepted by checking each certificate's validity
 * dates and then matching the leaf certificate against the signatures configured in
 * FwPluginManager. Matching uses the plugin's ISslStrategy when one is present, otherwise a
 * default check through BasicAlgorithmHelper; the first match sets NetClient.sIsRunSsl and
 * accepts. Every other outcome notifies OkHttpClientFactory's callbacks, uploads a report holding
 * the leaf certificate's Base64 and DNs, and throws a CertificateException.
 */
package com.landania.firefly.network;

import android.content.Context;
import android.util.Base64;

import com.lorvatix.mobile.cmbc.BasicAlgorithmHelper;
import com.landania.firefly.FwConstants;
import com.landania.firefly.analysis.BehavioralStatistics;
import com.landania.firefly.plugin.FwPluginManager;
import com.landania.firefly.plugin.ISslStrategy;
import com.landania.firefly.utils.CMBCLog;
import com.landania.firefly.utils.StringUtil;

import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.X509TrustManager;

/**
 * 安全证书信任管理器
 */
class SecureX509TrustManager implements X509TrustManager {
    private static final String TAG = SecureX509TrustManager.class.getSimpleName();

    /**
     * Used to reach the plugin manager, the client factory and the statistics upload.
     */
    private Context mContext;

    public SecureX509TrustManager(Context context) {
        this.mContext = context;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // 不校验客户端证书
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {

        // After the try, a non-null value means validation failed; null with no early return means
        // no configured signature matched.
        Exception exception = null;

        //服务端证书的 Base64 编码
        String error_certificate1 = null;
        try {
            // Bad input is recorded rather than thrown, so it goes through the same reporting path
            // as other failures below.
            if (chain == null || chain.length == 0) {
                exception = new CertificateException("Certificate chain is invalid.");
            } else if (authType == null || authType.length() == 0) {
                exception = new CertificateException("Authentication type is invalid.");
            } else {

                for (X509Certificate certificate : chain) {
                    // The first expired or not-yet-valid certificate throws, skipping to catches
                    // that also set FwConstants.sIsCertificateException.
                    certificate.checkValidity();
                }

                //获取配置的证书签名
                List<HttpsSignInfo> signsTemp = FwPluginManager.getInstance(mContext).getSigns();

                //服务端证书的 Base64 编码
                error_certificate1 = Base64.encodeToString(chain[0].getEncoded(), Base64.NO_WRAP);

                // Entries are tried in list order and the first match wins; with an empty list the
                // loop does nothing, and the NOT SAFE path follows.
                for (int i = 0; i < signsTemp.size(); i++) {
                    HttpsSignInfo info = signsTemp.get(i);

                    // Entries whose sign cannot be converted from hex are skipped.
                    byte[] resultBytes = StringUtil.hexStringToBytes(info.sign);
                    if (resultBytes != null) {

                        boolean signed;

                        //获取插件提供的证书校验策略
                        ISslStrategy sslStrategy = FwPluginManager.getInstance(mContext).getSslStrategy();

                        if (sslStrategy == null) {

                            //插件未提供时使用默认的签名校验
                            signed = BasicAlgorithmHelper.createInstance().
                                    VerifyCMBCSignature(0, Base64.encodeToString(resultBytes, Base64.NO_WRAP),
                                            error_certificate1);
                        } else {

                            //由插件校验证书是否安全
                            signed = sslStrategy.isCertificateSafe(info.sign, error_certificate1);
                        }

                        if (signed) {

                            //证书合法则修改状态值
                            NetClient.sIsRunSsl = true;
                            // The only exit without an exception; it also skips the error()
                            // notification and both reports.
                            return;
                        }
                    }
                }
            }
        } catch (CertificateNotYetValidException exp) {
            exception = exp;
            CMBCLog.e(TAG, exp.getMessage(), exp);
            FwConstants.sIsCertificateException = true;
        } catch (CertificateExpiredException exp) {
            exception = exp;
            CMBCLog.e(TAG, exp.getMessage(), exp);
            FwConstants.sIsCertificateException = true;
        } catch (Exception exp) {
            exception = exp;
            CMBCLog.e(TAG, exp.getMessage(), exp);
        }

        // Runs for both failure kinds, before the report is uploaded.
        OkHttpClientFactory.getInstance(mContext).error();

        //校验出错时上报并抛出异常
        if (exception != null) {
            // error_certificate1 is still null when the failure came before the leaf was encoded,
            // such as an empty chain or an expired certificate.
            if (chain != null && chain.length > 0 && chain[0] != null) {
                StringBuilder cerInfo = new StringBuilder();
                if (chain[0].getIssuerDN() != null) {
                    cerInfo.append("issuer_DN : " + chain[0].getIssuerDN().toString() + "\n");
                }
                if (chain[0].getSubjectDN() != null) {
                    cerInfo.append("subject_DN : " + chain[0].getSubjectDN().toString());
                }
                BehavioralStatistics.uploadErrorMessage(mContext, SecureX509TrustManager.class, exception, new String[]{"checkServerTrusted--->", "error_certificate1 : " + error_certificate1, "cerInfo : " + cerInfo.toString()});
            } else {
                BehavioralStatistics.uploadErrorMessage(mContext, SecureX509TrustManager.class, exception, new String[]{"checkServerTrusted--->", "error_certificate1 : " + error_certificate1});
            }
            // Wrapping keeps the original exception as the cause.
            throw new CertificateException(exception);
        }

        //当证书不匹配时上报 NOT SAFE 并抛出异常
        CertificateException notSafe = new CertificateException("NOT SAFE");

        if (chain != null && chain.length > 0 && chain[0] != null) {
            StringBuilder cerInfo = new StringBuilder();
            if (chain[0].getIssuerDN() != null) {
                cerInfo.append("issuer_DN : " + chain[0].getIssuerDN().toString() + "\n");
            }
            if (chain[0].getSubjectDN() != null) {
                cerInfo.append("subject_DN : " + chain[0].getSubjectDN().toString());
            }
            BehavioralStatistics.uploadErrorMessage(mContext, SecureX509TrustManager.class, notSafe, new String[]{"checkServerTrusted--->", "error_certificate2 : " + error_certificate1, "cerInfo : " + cerInfo.toString()});
        } else {
            BehavioralStatistics.uploadErrorMessage(mContext, SecureX509TrustManager.class, notSafe, new String[]{"checkServerTrusted--->", "error_certificate2 : " + error_certificate1});
        }

        throw notSafe;
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // An empty array, so no accepted issuers are advertised.
        X509Certificate[] issuers = new X509Certificate[0];
        return issuers;
    }
}
