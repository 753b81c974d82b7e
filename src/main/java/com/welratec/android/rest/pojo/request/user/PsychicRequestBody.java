/*
 * Request body for UserInterface.updatePsychic. Each constructor sets only some of the string
 * fields and leaves the rest null, so with Gson's default settings a request carries only the
 * fields it was built with. The setters can fill the remaining fields afterwards.
 */
package com.welratec.android.rest.pojo.request.user;

import com.google.gson.annotations.SerializedName;

public class PsychicRequestBody {
    @SerializedName("perMessageRateIOS")
    private String perMessageRateIos;
    @SerializedName("perMessageRateAndroid")
    private String perMessageRateAndroid;
    @SerializedName("description")
    private String description;
    @SerializedName("services")
    private String services;
    private boolean nullField;

    public PsychicRequestBody(String description) {
        this.description = description;
    }

    /**
     * For example, new PsychicRequestBody(true, "x") serializes to a body holding nullField true
     * and services "x", with both rate fields and description left out.
     */
    public PsychicRequestBody(boolean nullField, String services) {
        this.nullField = nullField;
        this.services = services;
    }

    /**
     * The iOS rate is not set here and stays null unless setPerMessageRateIos is called.
     */
    public PsychicRequestBody(String perMessageRateAndroid, String services, String description) {
        this.perMessageRateAndroid = perMessageRateAndroid;
        this.services = services;
        this.description = description;
    }

    public PsychicRequestBody() {
    }

    public String getPerMessageRateIos() {
        return perMessageRateIos;
    }

    public void setPerMessageRateIos(String perMessageRateIos) {
        this.perMessageRateIos = perMessageRateIos;
    }

    public String getPerMessageRateAndroid() {
        return perMessageRateAndroid;
    }

    public void setPerMessageRateAndroid(String perMessageRateAndroid) {
        this.perMessageRateAndroid = perMessageRateAndroid;
    }

    public String getServices() {
        return services;
    }

    public void setServices(String services) {
        this.services = services;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
