/*
 * Gson binds one element of the "versions" array to this object: a build number, an os string and
 * a version string, each with a getter and a setter.
 */
package com.welratec.android.rest.pojo.response.common.list_of_supported_versions;

import com.google.gson.annotations.SerializedName;

public class Version {

    @SerializedName("build")
    private Long mBuild;
    @SerializedName("os")
    private String mOs;
    @SerializedName("version")
    private String mVersion;

    public Long getBuild() {
        return mBuild;
    }

    public void setBuild(Long build) {
        mBuild = build;
    }

    public String getOs() {
        return mOs;
    }

    public void setOs(String os) {
        mOs = os;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String version) {
        mVersion = version;
    }

}
