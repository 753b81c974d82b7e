/*
 * Gson model for an error body that maps the JSON "code" and "info" fields to two strings; the
 * one-argument constructor sets only info and leaves code null.
 */
package com.welratec.android.rest;

import com.google.gson.annotations.SerializedName;

public class ErrorModel {
  @SerializedName("code")
  private String mCode;
  @SerializedName("info")
  private String mInfo;

  public ErrorModel(String info, String code) {
    mInfo = info;
    mCode = code;
  }

  public ErrorModel(String info) {
    mInfo = info;
  }

  public String getCode() {
    return mCode;
  }

  public void setCode(String code) {
    mCode = code;
  }

  public String getInfo() {
    return mInfo;
  }

  public void setInfo(String info) {
    mInfo = info;
  }
}
