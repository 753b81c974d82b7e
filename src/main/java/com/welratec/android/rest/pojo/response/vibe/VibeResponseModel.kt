/*
 * Describes a vibe with quality-tagged image and video lists, and builds media URLs or paths from
 * them. Each getter maps Utils.requiredImagesQuality to a tag (1 to x1, 2 to x2, anything else to
 * x3), takes the first list item whose q matches, and joins its relPath to MEDIA_HOST.
 */
package com.welratec.android.rest.pojo.response.vibe

import android.content.Context
import com.welratec.android.utils.Utils

/** Host of the vibe media; the system property app.mediaHost points it elsewhere. */
private val MEDIA_HOST = System.getProperty("app.mediaHost", "https://api.cards-app.example/")

data class VibeResponseModel(
    val pushImages: List<MediaItem?>? = null,
    val catImages: List<MediaItem?>? = null,
    val name: String? = null,
    val itemIOS: PurchaseInfo? = null,
    val itemAndroid: PurchaseInfo? = null,
    val videos: List<MediaItem?>? = null,
    val id: Int,
    val text: String? = null,
    val description: String? = null
){
    fun getPushImage(context: Context): String?{
        val quality = when(Utils.requiredImagesQuality(context)){
            1 -> "x1"
            2 -> "x2"
            else -> "x3"
        }
        // Null when the list is null or no item has that q.
        return pushImages?.find { it?.q == quality }?.relPath?.let { "$MEDIA_HOST$it" }
    }
    fun getCatImage(context: Context): String{
        val quality = when(Utils.requiredImagesQuality(context)){
            1 -> "x1"
            2 -> "x2"
            else -> "x3"
        }
        // Unlike getPushImage, the host is prepended whether or not an item matches.
        return "$MEDIA_HOST${catImages?.find { it?.q == quality }?.relPath}"
    }
    fun getVideoUrl(context: Context?): String{
        val quality = when(Utils.requiredImagesQuality(context)){
            1 -> "x1"
            2 -> "x2"
            else -> "x3"
        }
        // Drops the first slash in relPath, so /v/a.mp4 joins the default host, which already ends
        // in a slash, without a double slash.
        return "$MEDIA_HOST${videos?.find { it?.q == quality }?.relPath?.replaceFirst("/", "")}"
    }
    fun getVideoPath(context: Context?): String?{
        val quality = when(Utils.requiredImagesQuality(context)){
            1 -> "x1"
            2 -> "x2"
            else -> "x3"
        }
        // Same lookup as getVideoUrl, but returns the relative path alone, or null when nothing
        // matches.
        return videos?.find { it?.q == quality }?.relPath?.replaceFirst("/", "")
    }
}
