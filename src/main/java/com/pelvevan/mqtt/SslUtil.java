/*
 * Builds an SSLSocketFactory for mutual TLS from three PEM assets. The CA certificate becomes the
 * only trust anchor, and the client certificate with its private key becomes the only key entry.
 * Both key stores are new, empty in-memory stores of the default type, so the device's own stores
 * are neither read nor changed.
 */
package com.pelvevan.mqtt;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Builds the TLS socket factory of the broker connection from PEM files in the app's assets.
 */
public class SslUtil {

	/**
	 * Trusts the CA in caFile and presents the certificate in certFile with the unencrypted
	 * PKCS#8 key in keyFile; password guards the in-memory key store.
	 */
	public static SSLSocketFactory getSocketFactory(Context context, String caFile, String certFile,
			String keyFile, String password) throws Exception {
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		Certificate ca = factory.generateCertificate(context.getAssets().open(caFile));
		Certificate cert = factory.generateCertificate(context.getAssets().open(certFile));

		String pem = new String(readAll(context.getAssets().open(keyFile)), "US-ASCII");
		// Removing every dashed BEGIN and END marker leaves only the base64 body, line breaks
		// included, for the decoder.
		String body = pem.replaceAll("-----[A-Z ]+-----", "");
		PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(Base64.decode(body, Base64.DEFAULT));
		// The key algorithm comes from the certificate's public key, for example RSA for an RSA
		// certificate. The key file must therefore hold the private half of that same algorithm,
		// in PKCS#8 form.
		PrivateKey key = KeyFactory.getInstance(cert.getPublicKey().getAlgorithm()).generatePrivate(spec);

		KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		trustStore.load(null, null);
		trustStore.setCertificateEntry("ca", ca);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trustStore);

		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		keyStore.load(null, null);
		keyStore.setKeyEntry("client", key, password.toCharArray(), new Certificate[] { cert });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password.toCharArray());

		SSLContext sslContext = SSLContext.getInstance("TLS");
		// A null SecureRandom lets the context use its default source.
		sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return sslContext.getSocketFactory();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Copies 4096-byte chunks until read stops returning data, then closes the stream, so the
		// key asset's stream needs no closing by the caller.
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
