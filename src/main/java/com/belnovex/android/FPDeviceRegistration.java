/*
 * Registers the app's push token with a server, choosing between a first registration, a change
 * request or a plain connection message. The choice rests on comparing current device facts with
 * values saved in preferences: time-zone offset, device code, a fixed SDK version string, app
 * version name and code, and OS API level. registerDevice validates its inputs and gathers those
 * facts. If a saved timestamp is more than 180 days old, it first refreshes device info through
 * BelnoVexManager and then calls itself again. Otherwise it routes to changeDeviceToken or
 * sendDeviceRegistration; each builds a parameter map, runs one NetworkUtility task and, on
 * success, writes the sent values back so the next call compares against them. changeDeviceToken
 * falls back to a fresh registration on 404 or 503 and repeats itself on 5301, counting attempts
 * in the shared retryCount field.
 */
package com.belnovex.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Holds only the Context used to reach the FPUtility, FPPreferences, BelnoVexManager and
 * NetworkUtility singletons, plus the retry counter that changeDeviceToken keeps across its
 * repeated calls on the same instance.
 */
public class FPDeviceRegistration {
    public Context context;

    public FPDeviceRegistration(Context context) {
        this.context = context;
    }


    /*
     * 디바이스 등록
     * */
    public void registerDevice(final String appKey, final String secretKey, final String token, final NetworkUtility.ObjectListener listener)
    {
        // Each check hands its own error code, message and the listener to checkParameter. A false
        // result ends the method, so a missing token stops the call before appKey or secretKey are
        // looked at, and no request is sent.
        if (!FPUtility.getInstance(context).checkParameter(token, "901", "Token 값이 없습니다.", listener)) {
            return;
        }

        if (!FPUtility.getInstance(context).checkParameter(appKey, "904", "AppKey 값이 없습니다.", listener)) {
            return;
        }

        if (!FPUtility.getInstance(context).checkParameter(secretKey, "903", "SecretKey 값이 없습니다.", listener)) {
            return;
        }

        String appVersion = FPUtility.getInstance(context).getAppVersionName();

        // The package manager and package name come from the static FPUtility.context rather than
        // this instance's context.
        PackageManager packageManager = FPUtility.context.getPackageManager();
        int appInstallVersion;
        try {
            appInstallVersion = packageManager.getPackageInfo(FPUtility.context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package cannot be found, the install version becomes -1, and that -1 is sent
            // and compared below like any real version code.
            e.printStackTrace();
            appInstallVersion = -1;
        }

        // The OS version is the API level as a decimal string, for example "33", and is compared
        // as a string with the saved value in check 6.
        String osVersion = String.valueOf(Build.VERSION.SDK_INT);

        TimeZone tz = TimeZone.getDefault();
        Calendar cal = GregorianCalendar.getInstance(tz);
        // getOffset returns milliseconds at the current instant, daylight saving included, so
        // dividing by 60,000 gives minutes: UTC+9 gives 32,400,000 / 60,000 = 540, and UTC-5 gives
        // -300.
        int timeZoneOffset = tz.getOffset(cal.getTimeInMillis())/(60*1000);

        int deviceCode = FPUtility.getInstance(context).getDeviceCode();

        // 저장된 시각으로부터 180일이 지났으면 디바이스 정보를 다시 받은 뒤 재등록
        FPPreferences.getInstance(FPUtility.context);
        String dateKey = FPConstants.getInstance().cd();
        // The timestamp comes from appPrefs when that store has the key, otherwise from
        // defaultPrefs. A key absent from both yields 0, which skips the age check entirely.
        long cd = (FPPreferences.appPrefs.contains(dateKey) ? FPPreferences.appPrefs : FPPreferences.defaultPrefs).getLong(dateKey, 0L);
        boolean isReCrawling = false;

        if (cd != 0) {
            long now = System.currentTimeMillis();
            // The absolute value makes a saved time in the future count the same as one in the
            // past. toDays truncates, so 180 days and 23 hours gives 180 (no refresh), while 181
            // days gives 181 > 180 (refresh).
            long diff = Math.abs(now - cd);

            long d = TimeUnit.MILLISECONDS.toDays(diff);

            if (d > 180) {
                isReCrawling = true;
            }

        }

        if (isReCrawling) {
            // The push flag is read before the refresh so that, once the nested registration
            // completes, push can be switched off again if it was off before.
            Boolean pushEnabled = FPUtility.getInstance(context).isPushEnabled();

            // The device-info result is not used. Either outcome re-enters registerDevice with the
            // same three arguments and a wrapper listener that forwards to the caller's listener.
            BelnoVexManager.getInstance(context).getDeviceInfo(new NetworkUtility.ObjectListener() {
                @Override
                public void onComplete(String responseCode, String message, JSONObject object) {
                    registerDevice(appKey, secretKey, token, new NetworkUtility.ObjectListener() {
                        @Override
                        public void onComplete(String responseCode, String message, JSONObject object) {

                            // The wrapper always passes a null object to the caller, whatever the
                            // nested call returned.
                            if (pushEnabled == false) {
                                BelnoVexManager.getInstance(context).setPushEnable(false, null);
                            }

                            if (listener != null) {
                                listener.onComplete(responseCode, message, null);
                            }

                        }

                        @Override
                        public void onError(String errorCode, String errorMessage) {
                            if (listener != null) {
                                listener.onError(errorCode, errorMessage);
                            }
                        }
                    });
                }

                @Override
                public void onError(String errorCode, String errorMessage) {
                    // A 404 from the device-info request clears the saved app key, secret key,
                    // permission flag and device preferences before re-registering, so the nested
                    // call compares against cleared state.
                    if ("404".equals(errorCode)) {
                        FPUtility.getInstance(context).resetAppKey(appKey);

                        FPUtility.getInstance(context).resetSecretKey();

                        FPUtility.getInstance(context).resetCompletedPermission();

                        FPUtility.getInstance(context).deleteDevicePreference();
                    }
                    // Any other error re-registers without clearing anything.
                    registerDevice(appKey, secretKey, token, new NetworkUtility.ObjectListener() {
                        @Override
                        public void onComplete(String responseCode, String message, JSONObject object) {

                            if (pushEnabled == false) {
                                BelnoVexManager.getInstance(context).setPushEnable(false, null);
                            }

                            if (listener != null) {
                                listener.onComplete(responseCode, message, null);
                            }

                        }

                        @Override
                        public void onError(String errorCode, String errorMessage) {
                            if (listener != null) {
                                listener.onError(errorCode, errorMessage);
                            }
                        }
                    });
                }
            });

            // Returning here keeps the comparison path below from also running; the caller hears
            // back only through the nested call's wrapper listener.
            return;
        }

        // 저장된 토큰과 AppKey가 같을 경우에만 저장된 값과 비교
        boolean isRegistered = token.equals(FPUtility.getInstance(context).getToken())
                && appKey.equals(FPUtility.getInstance(context).getAppKey());

        //1. 타임 존(timezone)
        boolean isChanged = false; // 값이 그대로일 경우 false, 값이 변경일 경우 true

        // The six comparisons run only when both the saved token and the saved app key equal the
        // arguments. Each check reads the plain key, falling back to the d-prefixed key, and is
        // skipped when neither key exists, so a missing saved value counts as unchanged.
        if (isRegistered
                && (FPPreferences.getInstance(FPUtility.context).contains(FPConstants.getInstance().tz()) || FPPreferences.getInstance(FPUtility.context).contains(FPConstants.getInstance().dtz()))) {


            int etz = FPPreferences.getInstance(FPUtility.context).contains(FPConstants.getInstance().tz()) ?
                    FPPreferences.getInstance(FPUtility.context).getInt(FPConstants.getInstance().tz(), -1) :
                    FPPreferences.getInstance(FPUtility.context).getInt(FPConstants.getInstance().dtz(), -1);

            // For example, a saved 540 and a device now on UTC (offset 0) differ, which marks the
            // registration as changed.
            if (timeZoneOffset != etz) {
                isChanged = true;
            }
        }

        //2. 디바이스 코드(device code)
        if (isRegistered && !isChanged
                && (FPPreferences.getInstance(FPUtility.context).contains(FPConstants.getInstance().cc()) || FPPreferences.getInstance(FPUtility.context).contains(FPConstants.getInstance().dcc()))) {


            // Checks 2 to 6 also require !isChanged, so the first difference found stops all later
            // preference reads; the order only decides which reads happen, not the final flag.
            int ecc = FPPreferences.getInstance(FPUtility.context).contains(FPConstants.getInstance().cc()) ?
                    FPPreferences.getInstance(FPUtility.context).getInt(FPConstants.getInstance().cc(), -1) :
                    FPPreferences.getInstance(FPUtility.context).getInt(FPConstants.getInstance().dcc(), -1);

            if (deviceCode != ecc) {

                isChanged = true;
            }

        }

        //3. belnoVex 버전 코드(belnovex version code)
        if (isRegistered && !isChanged
                && (FPPreferences.getInstance(FPUtility.context).contains(FPConstants.getInstance().fpv()) || FPPreferences.getInstance(FPUtility.context).contains(FPConstants.getInstance().dfpv()))) {

            String efpv = FPPreferences.getInstance(FPUtility.context).contains(FPConstants.getInstance().fpv()) ?
                    FPPreferences.getInstance(FPUtility.context).getString(FPConstants.getInstance().fpv()) :
                    FPPreferences.getInstance(FPUtility.context).getString(FPConstants.getInstance().dfpv());

            // The saved SDK version is compared with the literal "3704". That same literal is
            // passed as sdkVersion in every call below and saved under fpv on success, so any
            // other saved value marks a change.
            if (!"3704".equals(efpv)) {
                isChanged = true;
            }
        }

        //4. 앱 버전 이름(application version name)
        if (isRegistered && !isChanged
                && (FPPreferences.getInstance(FPUtility.context).contains(FPConstants.getInstance().avn()) || FPPreferences.getInstance(FPUtility.context).contains(FPConstants.getInstance().davn()))) {

            String eavn = FPPreferences.getInstance(FPUtility.context).contains(FPConstants.getInstance().avn()) ?
                    FPPreferences.getInstance(FPUtility.context).getString(FPConstants.getInstance().avn()) :
                    FPPreferences.getInstance(FPUtility.context).getString(FPConstants.getInstance().davn());

            // The current name from getAppVersionName is the receiver of equals, and the saved
            // name is the argument.
            if (!appVersion.equals(eavn)) {
                isChanged = true;
            }
        }

        //5. 앱 버전 코드(application version code)
        if (isRegistered && !isChanged
                && (FPPreferences.getInstance(FPUtility.context).contains(FPConstants.getInstance().avc()) || FPPreferences.getInstance(FPUtility.context).contains(FPConstants.getInstance().davc()))) {

            int eavc = FPPreferences.getInstance(FPUtility.context).contains(FPConstants.getInstance().avc()) ?
                    FPPreferences.getInstance(FPUtility.context).getInt(FPConstants.getInstance().avc(), -1) :
                    FPPreferences.getInstance(FPUtility.context).getInt(FPConstants.getInstance().davc(), -1);

            // When the package lookup failed, the -1 fallback is compared here, so a saved real
            // version code would differ from it.
            if (appInstallVersion != eavc) {
                isChanged = true;
            }
        }

        //6. OS 버전(os version)
        if (isRegistered && !isChanged
                && (FPPreferences.getInstance(FPUtility.context).contains(FPConstants.getInstance().sv()) || FPPreferences.getInstance(FPUtility.context).contains(FPConstants.getInstance().dsv()))) {

            String esv = FPPreferences.getInstance(FPUtility.context).contains(FPConstants.getInstance().sv()) ?
                    FPPreferences.getInstance(FPUtility.context).getString(FPConstants.getInstance().sv()) :
                    FPPreferences.getInstance(FPUtility.context).getString(FPConstants.getInstance().dsv());

            if (!osVersion.equals(esv)) {
                isChanged = true;
            }
        }


        // When the device is registered and unchanged, the saved state is recorded with the stored
        // token id, and the listener immediately receives "504" as an error. The connection
        // request is sent afterwards, and its result never reaches the caller.
        if (isRegistered && !isChanged) {
            // 이미 등록된 토큰일 경우 연결 전문만 전송
            FPUtility.getInstance(context).setServerRegister(appKey, FPUtility.getInstance(context).getStoredTokenId(), token);

            if (listener != null) {
                listener.onError("504", "이미 등록된 토큰입니다.");
            }

            // The connection request carries the token id for this app key rather than the token
            // itself, along with device type "A" and the device code.
            HashMap<Object, Object> parameter = new HashMap<Object, Object>();

            parameter.put(FPConstants.getInstance().pak(), appKey);
            parameter.put(FPConstants.getInstance().psk(), secretKey);
            parameter.put(FPConstants.getInstance().pti(), FPUtility.getInstance(context).getTokenId(appKey));
            parameter.put(FPConstants.getInstance().pdt(), "A");
            parameter.put(FPConstants.getInstance().pdc(), deviceCode);

            NetworkUtility networkUtility = new NetworkUtility(context);

            String path = FPConstants.getInstance().bc();

            // This listener does nothing, so both success and failure of the connection request
            // are dropped.
            NetworkUtility.ObjectListener networkListener = new NetworkUtility.ObjectListener() {
                @Override
                public void onComplete(String responseCode, String message, JSONObject object) {

                }

                @Override
                public void onError(String errorCode, String errorMessage) {

                }
            };

            // The task starts only when the network is available and this fresh NetworkUtility
            // reports isRunning false. Without a network, notifyNetworkError receives the no-op
            // listener, and the method returns in both cases.
            if (FPUtility.getInstance(networkUtility.context).isNetworkAvailable()) {

                if (networkUtility.isRunning == false) {
                    networkUtility.httpParameter = parameter;

                    //리스너 셋팅
                    networkUtility.setListener(networkListener);

                    // The inner task class is built from this NetworkUtility instance and run on
                    // its executor, with the endpoint path as the argument.
                    networkUtility.new beConnectedClass(null).executeOnExecutor(networkUtility.executor, path);
                }
                return;
            }
            networkUtility.notifyNetworkError(networkListener);
            return;
        }

        // A detected change sends a change request without the install flag. Otherwise, a change
        // request is still sent when a token id is saved and the app key matches but the token
        // differs. Failing that, if the stored package name and app key from getStoredValue match
        // the current ones, a change request is sent with the install flag set. Only when none of
        // these holds is a new registration sent.
        if (isChanged) {
            //값이 변경 되었을 경우 (단말의 값이 서버와의 값과 다를 경우)

            changeDeviceToken(appKey, secretKey, token,
                    appInstallVersion, appVersion, osVersion,
                    timeZoneOffset, deviceCode, "3704", false, listener);

        } else {
            //디바이스 등록 시 디바이스에 Token 값 혹은 DeviceToken 값이 있는지 여부 판단 있으면 changeDeviceToken
            if ((FPPreferences.getInstance(FPUtility.context).contains(FPConstants.getInstance().ti()) || FPPreferences.getInstance(FPUtility.context).contains(FPConstants.getInstance().dti())) &&
                    appKey.equals(FPUtility.getInstance(context).getAppKey()) && !token.equals(FPUtility.getInstance(context).getToken())) {

                //변경
                changeDeviceToken(appKey, secretKey, token,
                        appInstallVersion, appVersion, osVersion,
                        timeZoneOffset, deviceCode, "3704", false, listener);

            } else {


                //저장된 패키지명과 AppKey가 일치하면 설치 플래그와 함께 변경 요청
                if (FPUtility.getInstance(context).getPackageName().equals(
                        FPUtility.getInstance(context).getStoredValue(appKey, FPConstants.getInstance().xpkg(), 2)) &&
                        appKey.equals(FPUtility.getInstance(context).getStoredValue(appKey, FPConstants.getInstance().xak(), 3))) {

                    //변경
                    FPLogger.d("regDevice", "Change Value");

                    // isInstall true adds pa = "A" to the request and sends the install message
                    // once the change succeeds.
                    changeDeviceToken(appKey, secretKey, token,
                            appInstallVersion, appVersion, osVersion,
                            timeZoneOffset, deviceCode, "3704", true, listener);

                } else {
                    //신규
                    FPLogger.d("regDevice", "Reg Device");

                    // This is the new-registration path; on success it saves every compared value,
                    // so the next call can reach the comparison path.
                    sendDeviceRegistration(appKey, secretKey, token,
                            appInstallVersion, appVersion, osVersion,
                            timeZoneOffset, deviceCode, "3704",listener);
                }
            }
        }
    }

    /*
     * 설치 정보 전송
     * */

    public static void requestInstallApp(FPDeviceRegistration registration, String appKey, String secretKey, int deviceCode) {
        // This method is static and uses the registration only for its context. It sends the app
        // key, secret key, device type "A" and device code to the install endpoint. The result
        // goes to a no-op listener, and so does a no-network error, so nothing reaches any caller.
        HashMap<Object, Object> parameter = new HashMap<Object, Object>();

        parameter.put(FPConstants.getInstance().pak(), appKey);
        parameter.put(FPConstants.getInstance().psk(), secretKey);
        parameter.put(FPConstants.getInstance().pdt(), "A");
        parameter.put(FPConstants.getInstance().pdc(), deviceCode);

        NetworkUtility networkUtility = new NetworkUtility(registration.context);

        String path = FPConstants.getInstance().sia();

        NetworkUtility.ObjectListener networkListener = new NetworkUtility.ObjectListener() {
            @Override
            public void onComplete(String responseCode, String message, JSONObject object) {

            }

            @Override
            public void onError(String errorCode, String errorMessage) {

            }
        };

        if (FPUtility.getInstance(networkUtility.context).isNetworkAvailable()) {

            if (networkUtility.isRunning == false) {
                networkUtility.httpParameter = parameter;

                //리스너 셋팅
                networkUtility.setListener(networkListener);

                // The install endpoint uses its own task class but follows the same isRunning and
                // executor pattern as the other requests.
                networkUtility.new setInstallAppClass(null).executeOnExecutor(networkUtility.executor, path);
            }
        } else {
            networkUtility.notifyNetworkError(networkListener);
        }

    }

    /**
     * Starting at 1, the retryCount < 3 test lets a 5301 error trigger a repeat while the count is
     * 1 or 2, giving two repeats. Each repeat increments the count, and nothing in this class
     * lowers it.
     */
    public int retryCount = 1;
    /*
     * 디바이스 등록 요청 전문을 보내고 성공 시 단말 정보를 저장한다.
     * */
    public final void sendDeviceRegistration(final String appKey, final String secretKey, final String deviceId,
                                        final int appInstallVersion, final String appVersion, final String osVersion,
                                        final int timeZoneOffset, final int deviceCode, final String sdkVersion, final NetworkUtility.ObjectListener listener) {

        // deviceId holds the token that registerDevice received, sent under pd, while the
        // time-zone offset and device code are sent as ints.
        HashMap<Object, Object> parameter = new HashMap<Object, Object>();

        parameter.put(FPConstants.getInstance().pak(), appKey);
        parameter.put(FPConstants.getInstance().psk(), secretKey);
        parameter.put(FPConstants.getInstance().pd(), deviceId);
        parameter.put(FPConstants.getInstance().pdt(), "A");
        parameter.put(FPConstants.getInstance().pav(), appVersion);
        parameter.put(FPConstants.getInstance().paiv(), appInstallVersion);
        parameter.put(FPConstants.getInstance().pov(), osVersion);
        parameter.put(FPConstants.getInstance().psv(), sdkVersion);
        parameter.put(FPConstants.getInstance().ptz(), timeZoneOffset);
        parameter.put(FPConstants.getInstance().pdc(), deviceCode);

        NetworkUtility networkUtility = new NetworkUtility(context);

        String path = FPConstants.getInstance().sd();

        NetworkUtility.NetworkDeviceListener networkListener = new NetworkUtility.NetworkDeviceListener() {
            @Override
            public void onComplete(String responseCode, String message, String pushNumber) {

                // 504 (already registered) is handled like 200 and 201. In each case the server's
                // push number, the token, the app key and every compared value are saved, so the
                // next registerDevice finds nothing changed.
                if("200".equals(responseCode) ||
                        "201".equals(responseCode) ||
                        "504".equals(responseCode)) {

                    FPUtility.getInstance(context);
                    FPPreferences.getInstance(FPUtility.context).put(FPConstants.getInstance().ti(), pushNumber);
                    FPPreferences.getInstance(FPUtility.context).put(FPConstants.getInstance().tn(), deviceId);
                    FPPreferences.getInstance(FPUtility.context).put(FPConstants.getInstance().ak(), appKey);
                    FPUtility.getInstance(context).saveTimeZone(timeZoneOffset);
                    FPUtility.getInstance(context).saveDeviceCode(deviceCode);
                    FPPreferences.getInstance(FPUtility.context).put(FPConstants.getInstance().fpv(), sdkVersion);
                    FPUtility.getInstance(context).saveAppVersionCode(appInstallVersion);
                    FPPreferences.getInstance(FPUtility.context).put(FPConstants.getInstance().avn(), appVersion);
                    FPPreferences.getInstance(FPUtility.context).put(FPConstants.getInstance().sv(), osVersion);

                    FPPreferences.getInstance(FPUtility.context);
                    // After a successful registration, the keys dpr, pr, dapr and apr are removed
                    // and pending state is cleared. dpr is removed from defaultPrefs directly with
                    // commit, which writes synchronously.
                    FPPreferences.defaultPrefs.edit().remove(FPConstants.getInstance().dpr()).commit();
                    FPPreferences.getInstance(FPUtility.context).remove(FPConstants.getInstance().pr());
                    FPPreferences.getInstance(FPUtility.context).remove(FPConstants.getInstance().dapr());
                    FPPreferences.getInstance(FPUtility.context).remove(FPConstants.getInstance().apr());
                    FPUtility.getInstance(context).clearPendingState();

                    // 설치 정보 전송
                    requestInstallApp(FPDeviceRegistration.this, appKey, secretKey, deviceCode);
                    // The install message is queued before the server registration is recorded
                    // with the push number the server returned.
                    FPUtility.getInstance(context).setServerRegister(appKey, pushNumber, deviceId);
                }
                // The listener is called for every response code with a null object, while saving
                // happens only for 200, 201 and 504.
                if (listener != null) {
                    listener.onComplete(responseCode, message, null);
                }

            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                // Network and server errors pass straight through, with no retry on this path.
                if (listener != null) {
                    listener.onError(errorCode, errorMessage);
                }
            }

        };

        // Without a network, notifyNetworkError receives this listener, so the caller's onError
        // can still be reached.
        if (FPUtility.getInstance(networkUtility.context).isNetworkAvailable()) {

            if (networkUtility.isRunning == false) {
                networkUtility.httpParameter = parameter;

                //리스너 셋팅
                networkUtility.setListener(networkListener);

                networkUtility.new setDeviceClass(null).executeOnExecutor(networkUtility.executor, path);
            }
        } else {
            networkUtility.notifyNetworkError(networkListener);
        }
    }


    /*
     * 단말 정보 변경 요청 전문
     * 1. 디바이스 정보에 변경이 있을 경우 변경 요청 전문을 호출한다.
     * 2. 404, 503 응답이 왔을 경우 디바이스 등록 요청 전문을 호출한다.
     * */
    public final void changeDeviceToken(final String appKey,
                                   final String secretKey,
                                   final String deviceId,
                                   final int appInstallVersion,
                                   final String appVersion,
                                   final String osVersion,
                                   final int timeZoneOffset,
                                   final int deviceCode,
                                   final String sdkVersion,
                                   final boolean isInstall,
                                   final NetworkUtility.ObjectListener listener) {

        // Unlike the first registration, the change request carries both the saved token id for
        // this app key (pti) and the new token (pd).
        HashMap<Object, Object> parameter = new HashMap<Object, Object>();

        parameter.put(FPConstants.getInstance().pak(), appKey);
        parameter.put(FPConstants.getInstance().psk(), secretKey);
        parameter.put(FPConstants.getInstance().pti(), FPUtility.getInstance(context).getTokenId(appKey));
        parameter.put(FPConstants.getInstance().pd(), deviceId);
        parameter.put(FPConstants.getInstance().pdt(), "A");
        parameter.put(FPConstants.getInstance().pav(), appVersion);
        parameter.put(FPConstants.getInstance().paiv(), appInstallVersion);
        parameter.put(FPConstants.getInstance().pov(), osVersion);
        parameter.put(FPConstants.getInstance().psv(), sdkVersion);
        parameter.put(FPConstants.getInstance().ptz(), timeZoneOffset);
        parameter.put(FPConstants.getInstance().pdc(), deviceCode);

        // The install flag adds only this one field; the rest of the request is identical.
        if (isInstall) {
            parameter.put(FPConstants.getInstance().pa(),"A");
        }

        NetworkUtility networkUtility = new NetworkUtility(context);

        String path = FPConstants.getInstance().cdt();

        NetworkUtility.NetworkDeviceListener networkListener = new NetworkUtility.NetworkDeviceListener() {
            @Override
            public void onComplete(String responseCode, String message, String pushNumber) {
                // Only 200 and 201 count as success here; unlike sendDeviceRegistration, 504 saves
                // nothing.
                if (responseCode.equals("200") || responseCode.equals("201")) {

                    String storedPushNumber = FPUtility.getInstance(context).getStoredValue(appKey, FPConstants.getInstance().xix(), 4);

                    // 저장된 푸시 번호가 있으면 그 값을 사용
                    FPPreferences.getInstance(FPUtility.context);
                    String pushNumberKey = FPConstants.getInstance().ti();
                    // The existing push number is kept. It is read from appPrefs if that store has
                    // the key, otherwise from defaultPrefs, and if neither has it, the
                    // getStoredValue result is used. The pushNumber from this response is passed
                    // only to setServerRegister.
                    String savedPushNumber = (FPPreferences.appPrefs.contains(pushNumberKey) ? FPPreferences.appPrefs : FPPreferences.defaultPrefs).getString(pushNumberKey, storedPushNumber);

                    FPPreferences.getInstance(FPUtility.context).put(FPConstants.getInstance().ti(), savedPushNumber);
                    FPPreferences.getInstance(FPUtility.context).put(FPConstants.getInstance().tn(), deviceId);
                    FPPreferences.getInstance(FPUtility.context).put(FPConstants.getInstance().ak(), appKey);

                    FPUtility.getInstance(context).saveTimeZone(timeZoneOffset);
                    FPUtility.getInstance(context).saveDeviceCode(deviceCode);
                    FPPreferences.getInstance(FPUtility.context).put(FPConstants.getInstance().fpv(), sdkVersion);
                    FPUtility.getInstance(context).saveAppVersionCode(appInstallVersion);
                    FPPreferences.getInstance(FPUtility.context).put(FPConstants.getInstance().avn(), appVersion);
                    FPPreferences.getInstance(FPUtility.context).put(FPConstants.getInstance().sv(), osVersion);

                    // After the saves, the compared values match what was just sent, so a repeat
                    // call with the same inputs finds the device unchanged.
                    FPUtility.getInstance(context).setServerRegister(appKey, pushNumber, deviceId);

                    if (isInstall) {
                        //단말이 설치되었을시 전문전송
                        requestInstallApp(FPDeviceRegistration.this, appKey, secretKey, deviceCode);
                    }

                }

                // A device-info refresh is triggered after every response, successful or not, and
                // its result is ignored before the caller is told.
                BelnoVexManager.getInstance(context).getDeviceInfo(new NetworkUtility.ObjectListener() {
                    @Override
                    public void onComplete(String responseCode, String message, JSONObject object) {

                    }

                    @Override
                    public void onError(String errorCode, String errorMessage) {

                    }
                });

                if (listener != null) {
                    listener.onComplete(responseCode, message, null);
                }
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                FPLogger.d("chgDeviceToken","code : " + errorCode + " | message : " + errorMessage);

                // A 404 clears the saved keys, permission flag and device preferences, then falls
                // back to a first registration with the same values and the caller's listener.
                // That registration then reports the outcome.
                if("404".equals(errorCode)) {
                    FPUtility.getInstance(context).resetAppKey(appKey);
                    FPUtility.getInstance(context).resetSecretKey();
                    FPUtility.getInstance(context).resetCompletedPermission();
                    FPUtility.getInstance(context).deleteDevicePreference();

                    sendDeviceRegistration(appKey, secretKey, deviceId,
                            appInstallVersion, appVersion, osVersion,
                            timeZoneOffset, deviceCode, sdkVersion,listener);
                    return;
                }else if("503".equals(errorCode)) {
                    // 등록 재시도
                    FPUtility.getInstance(context).resetAppKey(appKey);
                    FPUtility.getInstance(context).resetSecretKey();
                    FPUtility.getInstance(context).resetCompletedPermission();
                    FPUtility.getInstance(context).deleteDevicePreference();
                    sendDeviceRegistration(appKey, secretKey, deviceId,
                            appInstallVersion, appVersion, osVersion,
                            timeZoneOffset, deviceCode, sdkVersion,listener);
                }else if("5301".equals(errorCode)) {
                    // 5301 응답일 경우 재시도 하게 함

                    if(retryCount < 3) {
                        // With retryCount at 1, a first 5301 raises it to 2 and repeats, and a
                        // second raises it to 3 and repeats. A third 5301 fails the test and is
                        // passed to the listener. Each repeat uses the same arguments and a fresh
                        // NetworkUtility.
                        retryCount++;
                        changeDeviceToken(appKey, secretKey, deviceId,
                                appInstallVersion, appVersion, osVersion,
                                timeZoneOffset, deviceCode, sdkVersion,isInstall,listener);
                        return;
                    }

                }

                // This is reached for every other error code, and for a 5301 once the repeats are
                // used up.
                if (listener != null) {
                    listener.onError(errorCode, errorMessage);
                }
            }

        };

        // Without a network, the error goes to this listener's onError, so a 5301 counts there
        // toward retries like a server response would.
        if (FPUtility.getInstance(networkUtility.context).isNetworkAvailable()) {

            if (networkUtility.isRunning == false) {
                networkUtility.httpParameter = parameter;
                //리스너 셋팅
                networkUtility.setListener(networkListener);

                // The change request runs on the executor of a NetworkUtility created for this
                // call alone.
                networkUtility.new chgDeviceTokenClass(null).executeOnExecutor(networkUtility.executor, path);
            }
        } else {
            networkUtility.notifyNetworkError(networkListener);
        }
    }
}
