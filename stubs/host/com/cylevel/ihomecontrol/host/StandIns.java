package com.cylevel.ihomecontrol.host;

import org.json.JSONObject;

/**
 * Brings up what the app talks to in place of the outside world, once per process: the stand-in
 * servers on 127.0.0.1, the system properties that point the app at them, and the host's
 * AndroidKeyStore. seed() puts back a known account: its user, plugs and sensors.
 */
public final class StandIns {
    public static final String EMAIL = "pat@example.com";
    public static final String PASSWORD = "password123";

    public static StatusService statusService;
    public static RateService rateService;
    public static DeviceCloud deviceCloud;
    public static AccountCloud accountCloud;
    public static AccountCloud.User user;
    public static SetupDevice setupDevice;

    private StandIns() {}

    /** Call before the app's Application is created, as the app reads the addresses at start. */
    public static synchronized void start() {
        AndroidKeyStoreProvider.register();
        AndroidHttp.install();
        if (deviceCloud == null) {
            statusService = new StatusService();
            rateService = new RateService();
            deviceCloud = new DeviceCloud();
            accountCloud = new AccountCloud(deviceCloud);
            setupDevice = new SetupDevice(deviceCloud.url());
        }
        System.setProperty("ihome.api.url", accountCloud.url());
        System.setProperty("evrythng.api.url", deviceCloud.url());
        System.setProperty("status.api.url", statusService.url());
        System.setProperty("status.page.url", statusService.url());
        System.setProperty("nrel.api.url", rateService.url());
        System.setProperty("device.ip", "127.0.0.1");
        System.setProperty("device.port", setupDevice.url().substring(setupDevice.url().lastIndexOf(':') + 1));
        seed();
    }

    /** The known account: two plugs, a smart monitor and three battery sensors. */
    public static synchronized void seed() {
        try {
            Radio.device = null;
            accountCloud.unreachable = deviceCloud.unreachable = false;
            statusService.clear();
            rateService.rates.clear();
            rateService.rates.put("America New_York", 0.2);
            accountCloud.clear();
            accountCloud.requests.clear();
            deviceCloud.requests.clear();
            deviceCloud.clear();
            user = accountCloud.addUser("Pat", "Doe", EMAIL, PASSWORD);
            firmware("iSP5", "0.4.5");
            firmware("iSP8", "0.2.14");
            firmware("iSS50", "1.3.6");
            DeviceCloud.Account account = user.account;
            deviceCloud.addThng(account, "Desk Lamp", "iSP5", "a0:c5:f2:00:00:01", plug(true, "0.4.3"));
            String coffee = deviceCloud.addThng(account, "Coffee Maker", "iSP8", "a0:c5:f2:00:00:02", plug(false, "0.2.14")).getString("id");
            consumption(coffee);
            deviceCloud.addThng(account, "Smart Monitor", "iSS50", "a0:c5:f2:00:00:03", connected("1.3.4")
                    .put("temperature", 21.5).put("humidity", 40).put("lightlevel", 120.5)
                    .put("motiondetected", 1).put("sounddetected", 0));
            // Battery sensors report a health check now and then; the motion sensor saw motion
            // a quarter of an hour ago.
            deviceCloud.addThng(account, "Front Door", "iSB04", "a0:c5:f2:00:00:04", sensor().put("doorstate", 1).put("buzzer", 1));
            deviceCloud.addThng(account, "Laundry Leak", "iSB02", "a0:c5:f2:00:00:05", sensor().put("leakdetected", 0).put("buzzer", 1));
            String motion = deviceCloud.addThng(account, "Hall Motion", "iSB01", "a0:c5:f2:00:00:06", sensor().put("motiondetected", 0).put("cooldown", 30)).getString("id");
            deviceCloud.recordProperty(motion, "motiondetected", 1, System.currentTimeMillis() - 15 * 60000);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new device of this model in setup mode near the phone, its access point and PIN given. */
    public static SetupDevice deviceInSetupMode(String model, String ssid, String pin) {
        setupDevice.reset(model, ssid, pin);
        Radio.deviceInSetupMode(setupDevice);
        return setupDevice;
    }

    private static void firmware(String model, String version) throws Exception {
        accountCloud.firmware.put(model, new JSONObject().put("version", version).put("details", "Reliability improvements")
                .put("firmware_url", accountCloud.url() + "/firmware/" + model + "-" + version + ".bin"));
    }

    private static JSONObject connected(String firmware) throws Exception {
        return new JSONObject().put("~connected", true).put("appfwversion", firmware).put("timezone", "America/New_York");
    }

    /**
     * What an energy-metering plug reports: each reading is the kWh used since the one before, an
     * hour's worth for the last two days and a day's worth for the 400 days before.
     */
    private static void consumption(String thngId) throws Exception {
        long hour = 3600000L, now = System.currentTimeMillis() / hour * hour;
        for (int h = 1; h <= 48; h++)
            deviceCloud.recordProperty(thngId, "consumption1", 0.05, now - h * hour);
        for (int d = 3; d <= 400; d++)
            deviceCloud.recordProperty(thngId, "consumption1", 1.2, now - d * 24 * hour);
    }

    private static JSONObject sensor() throws Exception {
        return connected("1.0.2").put("battery", "OK").put("autohealthcheck", 1);
    }

    private static JSONObject plug(boolean on, String firmware) throws Exception {
        return connected(firmware).put("currentpowerstate1", on ? 1 : 0).put("outletinuse1", on ? 1 : 0);
    }
}
