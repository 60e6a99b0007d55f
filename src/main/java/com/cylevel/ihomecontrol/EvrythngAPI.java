/*
 * Wraps the Evrythng REST API for thngs (the devices), their properties and actions, the product
 * list and the Nest connector. Every request ends in apiCommand, which runs the HTTP call on a new
 * thread and passes a JSON result, an {"error": ...} object or a paging wrapper to the given
 * CompletionHandler on that thread. Paged listings (devices, getValuesForDevice) collect pages in
 * the static arrays thngs and values. They call themselves again with the token taken from the
 * Link header until a page comes back without one. Product lookups read a cached "products"
 * preference and start a refresh through getProducts when a lookup misses.
 */
package com.cylevel.ihomecontrol;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

public class EvrythngAPI
{
    /**
     * Default error text. apiCommand puts it in an {"error": ...} result and keeps it when a
     * request gets no readable response stream.
     */
    private static String   EVRYTHNG_API_ERROR                = "Unable to communicate with your device. Please try again.///Please ensure:\n\n1. The device is connected to a WiFi network\n2. Your phone/tablet has an active WiFi or cellular connection\n\nIf the problem persists, please contact support in the Settings section of this app.";
    /**
     * Sent as perPage on every paged request.
     */
    private static int      EVRYTHNG_API_MAX_RESULTS_PER_PAGE = 100;
    /**
     * Base URL for every command. It can be replaced through the "evrythng.api.url" system
     * property.
     */
    private static String   EVRYTHNG_API_URL                  = System.getProperty("evrythng.api.url", "https://api.evrythng.com");
    /**
     * Collects device pages across the recursive devices calls. Only the first-page call resets
     * it, so it is shared by any listing in progress.
     */
    private static JSONArray thngs;
    /**
     * Collects property values across the recursive getValuesForDevice calls. It is reset only
     * when a call has no page token.
     */
    private static JSONArray values;
    
    /**
     * apiCommand reads this key on its worker thread; a null key makes it complete with null and
     * send nothing.
     */
    static String evrythngAPIKey()
    {
        return HomeCenter.getPreference("evrythngAPIKey", true);
    }
    static String evrythngUserID()
    {
        return HomeCenter.getPreference("evrythngUserID", true);
    }
    
    //*************************************************************************************************************
    // thngs/values
    //*************************************************************************************************************
    
    static void devices(final CompletionHandler completion)
    {
        // Records the current user ID in iHomeDevice's static evtUserID before the first page is
        // requested.
        iHomeDevice.evtUserID = evrythngUserID();
        devices(null, completion);
    }
    /**
     * Fetches one page of thngs, newest first, and either finishes or recurses with the next page
     * token.
     */
    private static void devices(final String nextPageToken, final CompletionHandler completion)
    {
        
        String command = String.format("thngs?perPage=%d&sortOrder=DESCENDING", EVRYTHNG_API_MAX_RESULTS_PER_PAGE);
        
        // A null token marks the first page, so the accumulator is cleared; later pages only add
        // the token to the query.
        if(nextPageToken != null)
            command += String.format("&nextPageToken=%s", nextPageToken);
        else
            thngs = new JSONArray();
        
        EvrythngAPI.apiCommand(command, null, "GET", new CompletionHandler()
        {
            public void handle(Object obj)
            {
                JSON json = new JSON(obj);
                
                // An error result goes to the caller unchanged, and paging stops.
                if(json.error() != null)
                {
                    completion.handle(obj);
                    return;
                }
                
                // A bare array means apiCommand found no next link, so this is the last or only
                // page. It is appended and the whole accumulated list is delivered.
                if(json.array != null)
                {
                    for(int i = 0; i < json.length(); i ++)
                        thngs.put(json.get(i));
                    
                    completion.handle(new JSON(thngs));
                    return;
                }
                
                // Otherwise the result is apiCommand's wrapper {"json": page, "nextPageToken":
                // token}.
                JSON thngsJSON           = new JSON(json.getString("json"));
                String nextPageTokenStr = json.getString("nextPageToken");
                
                // A non-empty page with a non-empty token is appended and the next page is
                // fetched. In any other case the handler gets null, not the accumulated list.
                if(thngsJSON.length() > 0 && nextPageTokenStr.length() > 0)
                {
                    for(int i = 0; i < thngsJSON.length(); i ++)
                        thngs.put(thngsJSON.get(i));
                    
                    EvrythngAPI.devices(nextPageTokenStr, completion);
                }
                else
                    completion.handle(null);
            }
        });
    }
    
    static void getValuesForDevice(iHomeDevice device, String key, long first, long last, CompletionHandler completion)
    {
        getValuesForDevice(device, key, first, last, null, completion);
    }
    private static void getValuesForDevice(final iHomeDevice device, final String key, final long first, final long last, final String nextPageToken, final CompletionHandler completion)
    {
        // Asks for one property's values between first and last, newest first. The %s placeholders
        // print the longs as plain decimal numbers.
        String command = String.format("thngs/%s/properties/%s?from=%s&to=%s&perPage=%d&sortOrder=DESCENDING", device.thngID, key, first, last, EVRYTHNG_API_MAX_RESULTS_PER_PAGE);
        
        if(nextPageToken != null)
            command += String.format("&nextPageToken=%s", nextPageToken);
        else
            values = new JSONArray();
        
        EvrythngAPI.apiCommand(command, null, "GET", new CompletionHandler()
        {
            public void handle(Object obj)
            {
                
                JSON json = new JSON(obj);
                
                // A bare array is the final page: it is appended and the full list of values is
                // delivered.
                if(json.array != null)
                {
                    for(int i = 0; i < json.length(); i ++)
                        values.put(json.get(i));
                    
                    completion.handle(new JSON(values));
                    return;
                }
                
                // A wrapper whose "json" is an array is appended, and the request repeats with its
                // nextPageToken.
                JSON valuesJSON           =  new JSON(json.getString("json"));
                
                if(valuesJSON.array != null)
                {
                    for(int i = 0; i < valuesJSON.length(); i ++)
                        values.put(valuesJSON.get(i));
                    
                    String nextPageTokenStr = json.getString("nextPageToken");
                    EvrythngAPI.getValuesForDevice(device, key, first, last, nextPageTokenStr, completion);
                }
                else
                    completion.handle(json);
            }
        });
    }
    
    /**
     * Reads a property without a time range or page token, so at most one page comes back.
     */
    static void getRecentValuesForDevice(iHomeDevice device, String key, final CompletionHandler completion)
    {
        String command = String.format("thngs/%s/properties/%s", device.thngID, key);
        
        EvrythngAPI.apiCommand(command, null, "GET", new CompletionHandler()
        {
            public void handle(Object obj)
            {
                JSON json = new JSON(obj);
                // An object result is taken to be the paging wrapper, and only its "json" page is
                // delivered; an array passes through whole.
                if(json.object != null)
                    completion.handle(json.getJSON("json"));
                else
                    completion.handle(json);
            }
        });
    }
    
    //*************************************************************************************************************
    // Device Updates
    //*************************************************************************************************************
    
    static void enableDevice(iHomeDevice device, boolean enable, CompletionHandler completion)
    {
        // iSP5 devices switch by setting property targetpowerstate1 to "1" or "0". Every other
        // model gets a _turnOn or _turnOff action.
        if(device.model().equals("iSP5"))
            updateDeviceProperty(device, "targetpowerstate1", enable ? "1" : "0", completion);
        else
            updateDeviceSendAction(device, enable ? "_turnOn" : "_turnOff", completion);
    }
    
    /**
     * iSS50 gets the firmware URL as a _setFirmwareUpgradeURL action. Other models go through
     * three steps in a chain: verify the schedule, set the fw_upgrade_url property, then store
     * pendingFWVer and PUT the identifiers. Any step that fails forwards its error and stops the
     * chain.
     */
    static void updateDeviceFirmware(final iHomeDevice device, final JSON json, final CompletionHandler completion)
    {
        final String fw_url = json.getString("firmware_url");
        
        if(device.model().equals("iSS50"))
            updateDeviceSendAction(device, "_setFirmwareUpgradeURL", "url", fw_url, completion);
        else
        {
            device.verifyScheduleWithCompletionHandler(new CompletionHandler()
            {
                public void handle(Object responseObj)
                {
                    if(JSON.error(responseObj) == null)
                        updateDeviceProperty(device, "fw_upgrade_url", fw_url, new CompletionHandler()
                        {
                            public void handle(Object obj)
                            {
                                if (JSON.error(obj) == null)
                                {
                                    // pendingFWVer has to be set before updateDeviceIdentifiers,
                                    // because that method formats it into the firmware_version
                                    // identifier.
                                    device.pendingFWVer = json.getString("version");
                                    updateDeviceIdentifiers(device, completion);
                                }
                                else
                                    completion.handle(obj);
                            }
                        });
                    else
                        completion.handle(responseObj);
                }
            });
        }
    }
    
    /**
     * Replaces the thng's identifiers with serial number, pending firmware version and owner user
     * ID.
     */
    private static void updateDeviceIdentifiers(iHomeDevice device, CompletionHandler completion)
    {
        apiCommand(String.format("thngs/%s", device.thngID), new JSON(String.format("{\"identifiers\": {\"serial_num\": \"%s\", \"firmware_version\": \"%s\", \"owner\": \"%s\"}}", device.serialNumber, device.pendingFWVer, evrythngUserID())), "PUT", completion);
    }
    
    /**
     * POSTs an action whose type equals the action name in the path.
     */
    static void updateDeviceSendAction(iHomeDevice device, String action, CompletionHandler completion)
    {
        apiCommand(String.format("thngs/%s/actions/%s", device.thngID, action), new JSON(String.format("{\"type\": \"%s\"}", action)), "POST", completion);
    }
    /**
     * Only an Integer value is written as a JSON number with %d; anything else, including a Long,
     * is quoted through toString. For example, key "level" with value 5 gives "customFields":
     * {"level": 5}, but 5L gives "5".
     */
    static void updateDeviceSendAction(iHomeDevice device, String action, String key, Object value, CompletionHandler completion)
    {
        JSON paramJSON;
        
        if(value instanceof Integer)
            paramJSON = new JSON(String.format("{\"type\": \"%s\", \"customFields\": {\"%s\": %d}}", action, key, value));
        else
            paramJSON = new JSON(String.format("{\"type\": \"%s\", \"customFields\": {\"%s\": \"%s\"}}", action, key, value));
        
        apiCommand(String.format("thngs/%s/actions/%s", device.thngID, action), paramJSON, "POST", completion);
    }
    
    /**
     * A property update body is a one-element array [{"value": value}], and the value is always a
     * JSON string.
     */
    static void updateDeviceProperty(iHomeDevice device, String key, String value, CompletionHandler completion)
    {
        String   command  = String.format("thngs/%s/properties/%s", device.thngID, key);
        JSON parms    = new JSON("[]");
        JSON childJSON = new JSON("{}");
        childJSON.put("value", value);
        parms.put(childJSON.object);
        apiCommand(command, parms, "PUT", completion);
    }
    
    static void updateDeviceName(final iHomeDevice device, String name, CompletionHandler completion)
    {
        // The new name travels as the desired_value custom field of a _setName action.
        updateDeviceSendAction(device, "_setName", "desired_value", name, completion);
    }
    
    static void updateDeviceCustomFields(iHomeDevice device, CompletionHandler completion)
    {
        // The initial setup fields are filled only while initialOS is empty, so they keep their
        // first values. The current fields are overwritten on every call. initialOS must not be
        // null here.
        if(device.initialOS.length() <= 0)
        {
            device.initialOS              = "Android";
            device.initialOSVersion       = HomeCenter.androidVersion();
            device.initialAppVersion      = HomeCenter.appVersion();
        }
        device.currentOS                  = "Android";
        device.currentOSVersion           = HomeCenter.androidVersion();
        device.currentAppVersion          = HomeCenter.appVersion();
        
        apiCommand(String.format("thngs/%s", device.thngID), new JSON(String.format("{\"customFields\": {\"initial_setup_os\" : \"%s\",\"initial_setup_os_version\" : \"%s\", \"initial_setup_app_version\" : \"%s\",\"current_os\" : \"%s\", \"current_os_version\" : \"%s\", \"current_app_version\" : \"%s\", \"service_type\" : \"%s\", \"room_name\" : \"%s\", \"debug\" : \"%s\"}}", device.initialOS, device.initialOSVersion, device.initialAppVersion, device.currentOS, device.currentOSVersion, device.currentAppVersion, device.serviceTypeKey, device.roomName, device.debug)), "PUT", completion);
    }
    
    /**
     * Caches a non-empty products response as the "products" preference. Callers get no result
     * back.
     */
    static void getProducts()
    {
        apiCommand("products", null, "GET", new CompletionHandler()
        {
            public void handle(Object obj)
            {
                JSON json = new JSON(obj);
                
                if(json.length() > 0)
                    HomeCenter.setPreference("products", json.jsonString(), false);
            }
        });
    }
    
    /**
     * Linear search of the cached products by "id", returning its "fn". On a miss it starts an
     * asynchronous refresh and returns "" at once, so only later calls can see the new cache.
     */
    static String modelByProductID(String id)
    {
        JSON productsJSON = new JSON(HomeCenter.getPreference("products", false));
        
        for(int i = 0; i < productsJSON.length(); i ++)
        {
            JSON productJSON = new JSON(productsJSON.get(i));
            if(productJSON.getString("id").equals(id))
                return productJSON.getString("fn");
        }
        
        getProducts();
        
        return "";
    }
    
    /**
     * Reverse lookup: matches "fn" without regard to case and returns the product "id". On a miss
     * it refreshes in the background and returns null.
     */
    static String productIDWithModel(String model)
    {
        JSON productsJSON = new JSON(HomeCenter.getPreference("products", false));
        
        for(int i = 0; i < productsJSON.length(); i ++)
        {
            JSON productJSON = new JSON(productsJSON.get(i));
            if(productJSON.getString("fn").equalsIgnoreCase(model))
                return productJSON.getString("id");
        }
        
        getProducts();
        
        return null;
    }
    
    /**
     * Tags the sensor with "Rule-structure" first and writes the rule property only if tagging
     * succeeded. schedule is inserted as raw JSON, so it must itself be valid JSON text.
     */
    static void updateSensorRules(final iHomeDevice sensor, final String schedule, final CompletionHandler completion)
    {
        sensor.setTagWithCompletionHandler("Rule-structure", new CompletionHandler()
        {
            public void handle(Object obj)
            {
                if(JSON.error(obj) != null)
                    completion.handle(obj);
                else
                    EvrythngAPI.apiCommand(String.format("thngs/%s/properties/rule", sensor.thngID), new JSON(String.format("[{\"value\": %s}]", schedule)), "PUT", completion);
            }
        });
    }
    
    /**
     * Replaces the thng's whole tag list with the device's current tags array.
     */
    static void updateDeviceTagsWithCompletionHandler(iHomeDevice device, CompletionHandler completion)
    {
        String command = String.format("thngs/%s", device.thngID);
        JSON parameters = new JSON("{}");
        parameters.put("tags", device.tags.array);
        apiCommand(command, parameters, "PUT", completion);
    }
    
    static void authThngID(String thngID, CompletionHandler completionHandler)
    {
        // Posts the thng ID to the auth endpoint and hands the raw response to the handler.
        apiCommand("auth/evrythng/thngs", new JSON(String.format("{\"thngId\": \"%s\"}", thngID)), "POST", completionHandler);
    }
    
    static void addDevice(String name, String model, String macAddress, final CompletionHandler completion)
    {
        // The new thng is tagged "New" and takes the MAC address as serial_num, the user ID as
        // owner, the phone's time zone ID and the initial setup custom fields.
        JSON payload = new JSON(String.format("{\"name\": \"%s\", \"product\": \"%s\", \"tags\": [\"%s\"],\"identifiers\": {\"serial_num\": \"%s\", \"owner\": \"%s\"},\"properties\": {\"timezone\": \"%s\"}, \"customFields\": {\"initial_setup_os\": \"Android\", \"initial_setup_os_version\": \"%s\", \"initial_setup_app_version\": \"%s\"}}", name, model, "New", macAddress, evrythngUserID(), TimeZone.getDefault().getID(), HomeCenter.androidVersion(), HomeCenter.appVersion()));
        
        // Names containing iSB0 get an extra property: iSB01 gets cooldown "30", and any other
        // iSB0 name gets buzzer "1".
        if(name.contains("iSB0"))
            try
            {
                if(name.contains("iSB01"))
                    payload.object.getJSONObject("properties").put("cooldown", "30");
                else
                    payload.object.getJSONObject("properties").put("buzzer", "1");
            }
            catch(JSONException exception){ exception.printStackTrace(); }
        else
            try
            {
                // Any other name gets a debug custom field of "loaded;count;" followed by each
                // known thng ID from character 17 on. For example, true with two devices gives
                // "true;2;<id1 tail>;<id2 tail>;". Each ID needs at least 17 characters for
                // substring.
                StringBuilder thngIDDebugStr = new StringBuilder(String.format("%b;%d;", HomeCenter.remoteDevicesLoaded, HomeCenter.allRemoteDevices.size()));
                for(iHomeDevice device : HomeCenter.allRemoteDevices)
                    thngIDDebugStr.append(String.format("%s;", device.thngID.substring(17)));
                
                payload.object.getJSONObject("customFields").put("debug", thngIDDebugStr.toString());
            }
            catch(JSONException exception){ exception.printStackTrace(); }
        
        apiCommand("thngs", payload, "POST", completion);
    }
    
    static void fixProductID(iHomeDevice device, String productID)
    {
        String command     = String.format("thngs/%s", device.thngID);
        JSON   payloadJSON = new JSON(String.format("{\"product\": \"%s\"}", productID));
        // Names ending in iSP6 also get "X" appended in the same PUT.
        if(device.name.endsWith("iSP6"))
            payloadJSON.put("name", device.name +"X");
        // The response is ignored: the handler does nothing.
        apiCommand(command, payloadJSON, "PUT", new CompletionHandler()
        {
            public void handle(Object obj){}
        });
    }
    
    //*************************************************************************************************************
    // Connectors
    //*************************************************************************************************************
    
    static void nestConnect(CompletionHandler completion)
    {
        // A GET on the Nest connector; the raw response goes to the handler.
        apiCommand("connectors/nest", null, "GET", completion);
    }
    static void nestDisconnect(CompletionHandler completion)
    {
        // DELETE removes the Nest connector authorization.
        apiCommand("connectors/nest/auth", null, "DELETE", completion);
    }
    
    static void updateNestStructure(String nestThngID, String structure, CompletionHandler completion)
    {
        // structure is inserted unquoted as the schedule value, so it must be valid JSON text.
        apiCommand(String.format("thngs/%s/properties/schedule", nestThngID), new JSON(String.format("[{\"value\": %s}]", structure)), "PUT", completion);
    }
    
    //*************************************************************************************************************
    // API Command
    //*************************************************************************************************************
    
    private static void apiCommand(final String command, final JSON parameters, final String method, final CompletionHandler completion)
    {
        
        // Each call gets its own new thread, so handlers always run off the caller's thread.
        new Thread(new Runnable()
        {
            public void run()
            {
                String apiKey = evrythngAPIKey();
                
                if(apiKey == null)
                {
                    completion.handle(null);
                    return;
                }
                
                // Starts as the generic error and stays that way if the response has no stream to
                // read.
                Object result  = new JSON("{\"error\": \"" + EVRYTHNG_API_ERROR + "\"}");
                
                try
                {
                    // command already carries its query string, so the base URL and command are
                    // simply joined with "/".
                    URL url                 = new URL(String.format("%s/%s", EVRYTHNG_API_URL, command));
                    HttpURLConnection conn  = (HttpURLConnection) url.openConnection();
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Authorization", apiKey);
                    conn.setRequestMethod(method);
                    
                    // The body is written before getResponseCode, which is the call that sends the
                    // request and reads the status.
                    if(parameters != null)
                        conn.getOutputStream().write(parameters.jsonString().getBytes("UTF-8"));
                    
                    InputStream inputStream;
                    // Status codes 200–206 read the body. Any other status reads the error stream,
                    // and a null stream leaves the error result in place.
                    if(conn.getResponseCode() >= HttpURLConnection.HTTP_OK && conn.getResponseCode() <= HttpURLConnection.HTTP_PARTIAL)
                        inputStream = conn.getInputStream();
                    else
                        inputStream = conn.getErrorStream();
                    
                    // Each line is read back with "\n" appended and parsed as JSON.
                    if(inputStream != null)
                    {
                        BufferedReader br     = new BufferedReader(new InputStreamReader(inputStream));
                        StringBuilder outBuff = new StringBuilder();
                        String line;
                        
                        while((line = br.readLine()) != null)
                            outBuff.append(line + "\n");
                        
                        br.close();
                        JSON json = new JSON(outBuff.toString());
                        result = json;
                        // A Link header means paged results. Its parts are split on commas, and
                        // only the one containing rel="next" is URL-decoded and split on ?, & and
                        // >. For "<...?perPage=100&nextPageToken=abc>; rel=\"next\"" this yields
                        // token "abc". Pairs that do not split into exactly two parts around "="
                        // are ignored.
                        String linkHeader = conn.getHeaderField("Link");
                        if(linkHeader != null)
                        {
                            result = null;
                            String nextPageToken = null;
                            for(String link : linkHeader.split(","))
                            {
                                if(link.contains("rel=\"next\""))
                                    for(String fvpair : URLDecoder.decode(link, "UTF-8").split("[?&>]"))
                                    {
                                        String[] nvp = fvpair.split("=");
                                        if (nvp.length == 2)
                                        {
                                            final String param = nvp[0];
                                            final String value = nvp[1];
                                            if (param.equals("nextPageToken"))
                                                nextPageToken = value;
                                        }
                                    }
                                
                                result = nextPageToken;
                            }
                            
                            // With a token, the page is wrapped as {"json": body, "nextPageToken":
                            // "token"}; without one, the plain body is returned.
                            if(result != null)
                                result = new JSON("{\"json\": " + outBuff.toString() + ", \"nextPageToken\" : "+ "\"" + nextPageToken + "\"" + "}");
                            else
                                result = json;
                        }
                    }
                    
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    
                    // No network gives NO_INTERNET_ERROR. If the cloud is not already known to be
                    // down, its status is refreshed and that callback completes the request; the
                    // return stops a second completion. If it is known to be down, its error
                    // description is used.
                    if(!HomeCenter.isNetworkAvailable())
                        result = new JSON("{\"error\": \"" + HomeCenter.NO_INTERNET_ERROR + "\"}");
                    
                    else if(!CloudStatusAPI.evtCloudIsDown())
                    {
                        CloudStatusAPI.updateCloudStatusWithCompletion(new CompletionHandler()
                        {
                            public void handle(Object obj)
                            {
                                obj = new JSON("{\"error\": \"" + EVRYTHNG_API_ERROR + "\"}");
                                if(CloudStatusAPI.evtCloudIsDown())
                                    obj = new JSON("{\"error\": \"" + CloudStatusAPI.errorDescription() + "\"}");
                                
                                completion.handle(obj);
                            }
                        });
                        
                        return;
                    }
                    
                    else
                        result = new JSON("{\"error\": \"" + CloudStatusAPI.errorDescription() + "\"}");
                }
                
                // Every path that did not return early completes here exactly once.
                completion.handle(result);
            }
        }).start();
        
    }
    
}
