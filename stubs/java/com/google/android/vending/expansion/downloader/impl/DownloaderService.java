package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

/**
 * Stand-in for the expansion file downloader library's base service, which no package registry
 * here serves. It has only the members the project uses. When started it runs the licence check
 * with the subclass's public key and salt; the licence server stand-in always refuses, so nothing
 * is downloaded and the service stops itself.
 */
public abstract class DownloaderService extends Service {

	private static final String TAG = "DownloaderService";

	public abstract String getPublicKey();

	public abstract byte[] getSALT();

	public abstract String getAlarmReceiverClassName();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!checkLicence(getPublicKey(), getSALT())) {
			Log.w(TAG, "licence check refused: nothing to download");
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}

	/**
	 * The key must be a Base64 X.509 RSA public key; the licence server stand-in then refuses.
	 */
	private boolean checkLicence(String base64PublicKey, byte[] salt) {
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Log.d(TAG, "asking the licence server with a " + key.getAlgorithm() + " key and "
					+ salt.length + " bytes of salt");
		} catch (Exception e) {
			Log.e(TAG, "invalid licence public key", e);
			return false;
		}
		return LICENCE_SERVER_ANSWER;
	}

	/** The licence server stand-in's only answer. */
	private static final boolean LICENCE_SERVER_ANSWER = false;
}
