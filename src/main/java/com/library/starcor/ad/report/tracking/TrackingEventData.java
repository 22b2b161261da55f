/*
 * Carries one batch of ad tracking or error report URLs, plus the values used to fill the macros
 * inside them, and posts it as a message. Each static report method builds a fresh instance and
 * fills only the fields its case needs. It puts the given list in dataReportUrls and posts the
 * instance through XulMessageCenter with tag 4096. A null list makes the method return without
 * posting. replaceUrlMacro reads the instance's fields each time it runs, so the timestamp and
 * cache-busting values are produced per call rather than stored.
 */
package com.library.starcor.ad.report.tracking;

import android.net.Uri;
import android.text.TextUtils;

import com.library.starcor.ad.log.STCAdLog;
import com.library.starcor.ad.report.ReportErrorCode;
import com.library.starcor.ad.utils.Tools;
import com.library.starcor.xul.message.XulMessageCenter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class TrackingEventData extends ReportEventBase {
	public String playAssetUri = "";
	/**
	 * Formatted through Tools.parseDate for [CONTENTPLAYHEAD]; stays 0 when a factory does not set
	 * it.
	 */
	public long playOffsetTime = 0;
	/**
	 * Inserted as a plain decimal number for [ADVIDEOPLAYMICROSEC].
	 */
	public long adPlayOffsetTime = 0;
	/**
	 * Used raw for [ERRORCODE] and as the lookup key for the ReportErrorCode description in
	 * [ERRORDESC].
	 */
	public String errorCode = "";
	public String errorExtMsg = "";
	public List<String> dataReportUrls;
	public List<String> errorReportUrls;
	/**
	 * Starts as an empty list rather than null, so getReportFailUrls never returns null unless the
	 * field is reassigned.
	 */
	public List<String> reportFailUrls = new ArrayList<>();

	@Override
	public List<String> getReportUrls() {
		return dataReportUrls;
	}

	@Override
	public List<String> getReportFailUrls() {
		return reportFailUrls;
	}

	@Override
	protected String replaceUrlMacro(String url) {
		// A null or empty url is returned unchanged, and each replace swaps every occurrence of
		// its macro. For example, with errorCode "E1", "c=[ERRORCODE]" becomes "c=E1". With
		// errorExtMsg left empty, [ERRORDESC] becomes the encoded description followed by an
		// encoded "/". [CACHEBUSTING] is the first 8 hex characters of a random UUID with its
		// dashes removed.
		return !TextUtils.isEmpty(url) ? url
				.replace("[ERRORCODE]", errorCode)
				.replace("[ERRORDESC]", Uri.encode(ReportErrorCode.getReportDesc(errorCode) + "/" + errorExtMsg))
				.replace("[ASSETURI]", Uri.encode(playAssetUri))
				.replace("[CONTENTPLAYHEAD]", Tools.parseDate(playOffsetTime))
				.replace("[TIMESTAMP]", "" + System.currentTimeMillis())
				.replace("[CACHEBUSTING]", UUID.randomUUID().toString().replace("-", "").substring(0, 8))
				.replace("[ADVIDEOPLAYMICROSEC]", String.valueOf(adPlayOffsetTime))
				: url;
	}

	@Override
	public String toString() {
		return "TrackingEventData{" +
				"playAssetUri='" + playAssetUri + '\'' +
				", playOffsetTime='" + playOffsetTime + '\'' +
				", errorCode='" + errorCode + '\'' +
				", dataReportUrls=" + dataReportUrls +
				", errorReportUrls=" + errorReportUrls +
				'}';
	}

	/**
	 * Passes 0 for both offsets, so [ADVIDEOPLAYMICROSEC] becomes "0" and [CONTENTPLAYHEAD]
	 * becomes Tools.parseDate(0).
	 */
	public static void reportTracking(List<String> trackingUrls) {
		reportTracking(trackingUrls, 0, 0);
	}

	public static void reportTracking(List<String> trackingUrls, long playOffsetTime, long adPlayOffsetTime) {
		// Logging happens before the null check, so a null list still shows up in the log.
		STCAdLog.d("reportTracking: trackingUrls = " + trackingUrls);
		if (null == trackingUrls) {
			return;
		}
		TrackingEventData trackingEventData = new TrackingEventData();
		trackingEventData.playOffsetTime = playOffsetTime;
		trackingEventData.adPlayOffsetTime = adPlayOffsetTime;
		trackingEventData.dataReportUrls = trackingUrls;
		// playAssetUri and errorCode keep their empty defaults, so the error and asset macros
		// expand to empty text apart from the description.
		XulMessageCenter.buildMessage().setData(trackingEventData).setTag(4096).post();
	}

	/**
	 * errorExtMsg is never set here, so the description part of [ERRORDESC] always ends with the
	 * "/" separator and nothing after it.
	 */
	public static void reportPlayAdError(List<String> errorUrls, String adErrorCode, String playAssetUri, long playOffsetTime, long adPlayOffsetTime) {
		if (null == errorUrls) {
			return;
		}
		TrackingEventData trackingEventData = new TrackingEventData();
		trackingEventData.playAssetUri = playAssetUri;
		trackingEventData.playOffsetTime = playOffsetTime;
		trackingEventData.adPlayOffsetTime = adPlayOffsetTime;
		trackingEventData.dataReportUrls = errorUrls;
		trackingEventData.errorCode = adErrorCode;
		XulMessageCenter.buildMessage().setData(trackingEventData).setTag(4096).post();
	}

	/**
	 * Both offsets stay 0, so the play-head and ad-offset macros get their zero forms.
	 */
	public static void reportAdMaterialError(List<String> errorUrls, String adErrorCode, String assetUri) {
		if (null == errorUrls) {
			return;
		}
		TrackingEventData trackingEventData = new TrackingEventData();
		trackingEventData.playAssetUri = assetUri;
		trackingEventData.dataReportUrls = errorUrls; //上报日志中的错误URL用为API错误上报
		trackingEventData.errorCode = adErrorCode;
		XulMessageCenter.buildMessage().setData(trackingEventData).setTag(4096).post();
	}

	/**
	 * Only the code is filled in; [ASSETURI] expands to an encoded empty string.
	 */
	public static void reportAPIError(List<String> errorUrls, String errorCode) {
		if (null == errorUrls) {
			return;
		}
		TrackingEventData trackingEventData = new TrackingEventData();
		trackingEventData.dataReportUrls = errorUrls; //上报日志中的错误URL用为API错误上报
		trackingEventData.errorCode = errorCode;
		XulMessageCenter.buildMessage().setData(trackingEventData).setTag(4096).post();
	}
}
