/*
 * Admits an external client by its calling uid and signing certificates, then issues it a 20-byte
 * random token kept only in memory. A package passes only when every one of its signatures,
 * combined with the package name, hashes to a key in a fixed allow-set. While a token exists, the
 * owning package gets the same token back and any other package gets null, until revokeToken
 * clears it. validateToken is the per-request check; getToken relies on Binder.getCallingUid, so
 * it identifies the remote caller only when run inside an incoming binder call.
 */
package com.motorola.dtv.service.external;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Binder;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

class ExternalSecurity
{
    private static final int TOKEN_LENGTH = 20;

    private String mClientPackageName;

    /**
     * Hex keys built by getKey; getValidatedClient hashes the caller the same way and tests
     * membership here.
     */
    private final Set<String> mAllowedClients = new HashSet<>();

    /**
     * Current token, null before the first issue and after a matching revoke; mClientPackageName
     * records its owner.
     */
    private byte[] mToken;

    ExternalSecurity()
    {
        String dtvSign = Arrays.toString(new byte[] {});
        String globotvSign = Arrays.toString(new byte[] {});
        String testSign = Arrays.toString(new byte[] {});
        String globomapDebugSign = Arrays.toString(new byte[] {});
        String globomapReleaseSign = Arrays.toString(new byte[] {});
        mAllowedClients.add(getKey("com.globo.globotv", testSign));
        mAllowedClients.add(getKey("com.globo.globotv", globotvSign));
        mAllowedClients.add(getKey("com.motorola.dtv.dtvexternaltest", testSign));
        mAllowedClients.add(getKey("com.motorola.dtv.dtvexternaltest", dtvSign));
        mAllowedClients.add(getKey("com.globomap", globomapDebugSign));
        mAllowedClients.add(getKey("com.globomap", globomapReleaseSign));
    }

    /**
     * Lowercase hex of SHA-1 over the certificate-digest text followed by the package name, always
     * 40 characters, or null when SHA-1 is unavailable.
     */
    private String getKey(String packageName, String certDigest)
    {
        String key = null;
        try
        {
            final MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            final byte[] digest = sha1.digest((certDigest + packageName).getBytes());
            key = toHexString(digest);
        }
        catch(NoSuchAlgorithmException ignored)
        {
        }
        return key;
    }

    private String toHexString(byte[] raw)
    {
        final StringBuilder hex = new StringBuilder();

        for(byte b : raw)
        {
            // High nibble first, then low nibble
            int halfByte = (b >>> 4) & 0x0F;
            // The counter makes the do-while run exactly twice: the high nibble first, then the
            // low nibble, giving for example 0x0A as "0a" and -1 as "ff".
            int twoHalfBytes = 0;
            do
            {
                if(halfByte >= 0 && halfByte <= 9)
                {
                    hex.append((char)('0' + halfByte));
                }
                else
                {
                    hex.append((char)('a' + (halfByte - 10)));
                }
                // Masking keeps the nibble in 0..15 even though a negative byte sign-extends when
                // promoted to int.
                halfByte = b & 0x0F;
            }
            while(twoHalfBytes++ < 1);
        }
        return hex.toString();
    }

    /**
     * Throws SecurityException unless the caller's package has at least one signature and every
     * signature matches, so for example two signatures with one match are rejected, and a
     * certificate that fails to parse still counts toward total.
     */
    @SuppressLint("PackageManagerGetSignatures")
    private String getValidatedClient(Context context)
    {
        String clientPackageName = null;
        PackageManager pm = context.getPackageManager();
        int uid = Binder.getCallingUid();
        clientPackageName = pm.getNameForUid(uid);
        int found = 0;
        int total = 0;
        if(clientPackageName != null)
        {
            PackageInfo packageInfo = null;
            try
            {
                packageInfo = pm.getPackageInfo(clientPackageName,
                        PackageManager.GET_SIGNATURES);
            }
            catch(PackageManager.NameNotFoundException nnfe)
            {
            }

            if(packageInfo != null && packageInfo.signatures != null)
            {
                total = packageInfo.signatures.length;
                for(Signature sign : packageInfo.signatures)
                {
                    byte[] raw = sign.toByteArray();
                    try
                    {
                        final CertificateFactory cf = CertificateFactory
                                .getInstance("");
                        final X509Certificate cert = (X509Certificate)cf
                                .generateCertificate(new ByteArrayInputStream(raw));
                        final MessageDigest sha256 = MessageDigest
                                .getInstance("SHA256");
                        final byte[] digest = sha256.digest(cert.getEncoded());
                        // The SHA-256 digest becomes text in Arrays.toString form, such as "[12,
                        // -3, ...]", and the allow-set entries were built from strings in that
                        // same form.
                        String certDigest = Arrays.toString(digest);
                        String key = getKey(clientPackageName, certDigest);
                        if(key != null && mAllowedClients.contains(key))
                        {
                            found++;
                        }
                    }
                    catch(CertificateException | NoSuchAlgorithmException E)
                    {
                    }
                }
            }
        }
        if(total == 0 || total != found)
        {
            throw new SecurityException("Invalid client!");
        }
        return clientPackageName;
    }

    /**
     * Returns null for a rejected caller or for a package other than the current owner; otherwise
     * it returns the existing token or issues a new one and binds it to the caller.
     */
    byte[] getToken(Context context)
    {
        String clientPackageName = null;
        try
        {
            clientPackageName = getValidatedClient(context);
        }
        catch(SecurityException e)
        {
            return null;
        }
        if(mToken != null && clientPackageName != null && mClientPackageName != null)
        {
            if(clientPackageName.equals(mClientPackageName))
            {
                return mToken;
            }
            else
            {
                return null;
            }
        }
        else
        {
            mClientPackageName = clientPackageName;
            mToken = new byte[TOKEN_LENGTH];
            SecureRandom validToken = new SecureRandom();
            validToken.nextBytes(mToken);
            return mToken;
        }
    }

    void revokeToken(byte[] token)
    {
        // Only an exact byte match clears the token; any other value, including null while a token
        // exists, leaves it in place.
        if(Arrays.equals(token, mToken))
        {
            mToken = null;
        }
    }

    void validateToken(byte[] token)
    {
        // Callers run this before touching any state, so a missing, revoked or foreign token ends
        // the request with SecurityException.
        if((token == null) || (mToken == null) || !Arrays.equals(token, mToken))
        {
            throw new SecurityException("Invalid token");
        }
    }
}
