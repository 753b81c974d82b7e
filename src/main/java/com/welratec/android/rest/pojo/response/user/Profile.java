/*
 * A plain data holder with no logic of its own. Every field is read through a getter, but only the
 * name, gender, birth and location fields have setters, so rating, per-message rate, services and
 * description can come only from parsing. Serializable lets Java serialization copy the whole
 * object, for instance into a Bundle.
 */
package com.welratec.android.rest.pojo.response.user;

import java.io.Serializable;

/**
 * Birth data of a user and, for a psychic, rating, price item id, services and description; also
 * the body of the profile update.
 */
public class Profile implements Serializable {
    private String name;
    private String gender;
    private String birthDate;
    private String birthTime;
    private String birthCountry;
    private String birthCity;
    /**
     * This is kept apart from birthCountry and is set on its own, so nothing here keeps the two in
     * agreement.
     */
    private String countryISO;
    /**
     * Boxed rather than a primitive int, so an absent location code stays null instead of reading
     * as 0; callers that unbox it must check for null first.
     */
    private Integer locationCode;
    /**
     * Kept as a String, so a caller that wants a number must parse it and cope with null or
     * non-numeric text.
     */
    private String rating;
    private String perMessageRateAndroid;
    private String services;
    private String description;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public String getBirthTime() {
        return birthTime;
    }

    public void setBirthTime(String birthTime) {
        this.birthTime = birthTime;
    }

    public String getBirthCountry() {
        return birthCountry;
    }

    public void setBirthCountry(String birthCountry) {
        this.birthCountry = birthCountry;
    }

    public String getBirthCity() {
        return birthCity;
    }

    public void setBirthCity(String birthCity) {
        this.birthCity = birthCity;
    }

    public String getCountryISO() {
        return countryISO;
    }

    public void setCountryISO(String countryISO) {
        this.countryISO = countryISO;
    }

    public Integer getLocationCode() {
        return locationCode;
    }

    public void setLocationCode(Integer locationCode) {
        this.locationCode = locationCode;
    }

    public String getRating() {
        return rating;
    }

    public String getPerMessageRateAndroid() {
        return perMessageRateAndroid;
    }

    public String getServices() {
        return services;
    }

    public String getDescription() {
        return description;
    }
}
