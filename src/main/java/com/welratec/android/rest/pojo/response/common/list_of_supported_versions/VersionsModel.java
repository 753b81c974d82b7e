/*
 * Top-level Gson model whose "links" object maps to Links and whose "versions" array maps to a
 * list of Version, so one fromJson call fills all three types.
 */
package com.welratec.android.rest.pojo.response.common.list_of_supported_versions;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VersionsModel {

    @SerializedName("links")
    private Links mLinks;
    @SerializedName("versions")
    private List<Version> mVersions;

    public Links getLinks() {
        return mLinks;
    }

    public void setLinks(Links links) {
        mLinks = links;
    }

    public List<Version> getVersions() {
        return mVersions;
    }

    public void setVersions(List<Version> versions) {
        mVersions = versions;
    }

}
