/*
 * Holds the fields of a token request and turns them into JSON for NexoTokenService.
 * ProviderIdentifier, DeviceId, DeviceName and AppId are always sent, as JSON strings. The
 * optional fields are only sent when they are not null. toString does not describe the object: it
 * logs the JSON without Password and Token and returns an empty string.
 */
package com.dalsalia.tangomobilecommon.Utils;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenRequestBody {
    private int ProviderIdentifier;
    private String DeviceId;
    private String DeviceName;
    private int AppId;

    /**
     * These start out null, and toMap leaves out every key whose field is still null.
     */
    private String Id = null;
    private String Mail = null;
    private String User = null;
    private String LastName = null;
    private String FirstName = null;
    private String Password = null;
    private String Token = null;

    public TokenRequestBody() { }

    public TokenRequestBody(int providerIdentifier, String deviceId, String deviceName, int appId, String id, String mail, String user, String lastName, String firstName, String password, String token) {
        ProviderIdentifier = providerIdentifier;
        DeviceId = deviceId;
        DeviceName = deviceName;
        AppId = appId;
        Id = id;
        Mail = mail;
        User = user;
        LastName = lastName;
        FirstName = firstName;
        Password = password;
        Token = token;
    }

    public int getProviderIdentifier() {
        return ProviderIdentifier;
    }

    public void setProviderIdentifier(int providerIdentifier) {
        ProviderIdentifier = providerIdentifier;
    }

    public String getDeviceId() {
        return DeviceId;
    }

    public void setDeviceId(String deviceId) {
        DeviceId = deviceId;
    }

    public String getDeviceName() {
        return DeviceName;
    }

    public void setDeviceName(String deviceName) {
        DeviceName = deviceName;
    }

    public int getAppId() {
        return AppId;
    }

    public void setAppId(int appId) {
        AppId = appId;
    }

    public String getId() {
        return Id;
    }

    public void setId(String id) {
        Id = id;
    }

    public String getMail() {
        return Mail;
    }

    public void setMail(String mail) {
        Mail = mail;
    }

    public String getLastName() {
        return LastName;
    }

    public void setLastName(String lastName) {
        LastName = lastName;
    }

    public String getFirstName() {
        return FirstName;
    }

    public void setFirstName(String firstName) {
        FirstName = firstName;
    }

    public String getToken() {
        return Token;
    }

    public String getUser() {
        return User;
    }

    public void setUser(String user) {
        User = user;
    }

    public String getPassword() {
        return Password;
    }

    public void setPassword(String password) {
        Password = password;
    }

    public void setToken(String token) {
        Token = token;
    }

    /**
     * Returns a JSONObject, not a Map, despite the name. Each call builds a new object.
     */
    public JSONObject toMap() throws JSONException {
        JSONObject postData = new JSONObject();

        // String.valueOf sends the ints as strings: an AppId of 7 becomes "7", and a null DeviceId
        // or DeviceName becomes the text "null".
        postData.put("ProviderIdentifier", String.valueOf(this.ProviderIdentifier));
        postData.put("DeviceId", String.valueOf(this.DeviceId));
        postData.put("DeviceName", String.valueOf(this.DeviceName));
        postData.put("AppId", String.valueOf(this.AppId));

        if(Id != null)
            postData.put("Id", this.Id);

        if(Mail != null)
            postData.put("Mail", this.Mail);

        if(User != null)
            postData.put("User", this.User);

        if(LastName != null)
            postData.put("LastName", this.LastName);

        if(FirstName != null)
            postData.put("FirstName", this.FirstName);

        if(Password != null)
            postData.put("Password", this.Password);

        if(Token != null)
            postData.put("Token", this.Token);
        return postData;
    }

    /**
     * Logging happens as a side effect. Joining this object into a string always adds "", and any
     * JSON failure is only printed.
     */
    @Override
    public String toString() {
        try {
            // Credentials are kept out of the log
            JSONObject logged = toMap();
            // Both keys are removed from the copy that gets logged, while the object's own fields
            // stay unchanged.
            logged.remove("Password");
            logged.remove("Token");
            Log.wtf("", logged.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }
}
