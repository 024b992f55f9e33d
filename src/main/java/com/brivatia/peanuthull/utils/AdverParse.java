/*
 * Parses an advertisement JSON response into an AdverImage and decides whether that advertisement
 * should be shown now. Parsing reads only the first array element and its first media entry, plus
 * an optional table of seven per-weekday bitmasks. isAdverValid checks expiry and the media URL,
 * then picks the current weekday's mask and tests the bit for the current hour. prepareLoadAdver
 * warms the Glide cache with the media URL.
 */
package com.brivatia.peanuthull.utils;

import android.text.TextUtils;

import com.brivatia.peanuthull.bean.AdverImage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdverParse {

	private static final String ID = "advertisementid";

	private static final String TITLE = "title";

	private static final String CREATE_TIME = "createtimestamp";

	private static final String EXPIRE_TIME = "expiretimestamp";

	private static final String MEDIAS = "medias";

	private static final String MEDIA_TYPE = "content-type";

	private static final String MEDIA_URL = "url";

	private static final String TIMING = "timing";

	/**
	 * Returns an empty AdverImage for an empty array. On JSONException it returns whatever fields
	 * were set up to that point. A non-numeric id makes Integer.parseInt throw
	 * NumberFormatException, which the catch below does not cover.
	 */
	public static AdverImage parseJAdverResult(String strResult) {
		AdverImage adverImage = new AdverImage();
		try {
			JSONArray jsonArray = new JSONArray(strResult);
			int length = jsonArray.length();
			if(length > 0){
				JSONObject jsonObject = jsonArray.getJSONObject(0);
				String strJObj = jsonObject.toString();
				int advertisementid = Integer.parseInt(JSONUtils.parseJsonString(strJObj, ID));
				adverImage.setAdvertisementid(advertisementid);
				// The top-level url goes into url. The media entry's url below goes into mediaUrl,
				// which is the one isAdverValid checks.
				String strUrl = JSONUtils.getJSONResult(jsonObject, MEDIA_URL, "");
				adverImage.setUrl(strUrl);
				String title = JSONUtils.parseJsonString(strJObj, TITLE);
				adverImage.setTitle(title);
				String createTime = JSONUtils.parseJsonString(strJObj, CREATE_TIME);
				adverImage.setCreatetime(createTime);
				String expiretime = JSONUtils.parseJsonString(strJObj, EXPIRE_TIME);
				adverImage.setExpiretime(expiretime);
				// A missing medias key throws here, which leaves the media and timing fields
				// unset.
				JSONArray jsonArray1 = jsonObject.getJSONArray(MEDIAS);
				if(jsonArray1.length() > 0){
					JSONObject jsonObject1 = jsonArray1.getJSONObject(0);
					String mediaType = JSONUtils.getJSONResult(jsonObject1, MEDIA_TYPE, "");
					adverImage.setMediaType(mediaType);
					String mediaUrl = JSONUtils.getJSONResult(jsonObject1, MEDIA_URL, "");
					adverImage.setMediaUrl(mediaUrl);
				}
				// Timing is read only when the key exists and its string form is not empty. Each
				// missing weekday key defaults to 0, a mask with no hour enabled.
				boolean timing = jsonObject.has(TIMING) && !TextUtils.isEmpty(jsonObject.getString(TIMING));
				adverImage.setParseTiming(timing);
				if(timing){
					JSONObject jsonTiming = jsonObject.getJSONObject(TIMING);
					long timeOne = jsonTiming.has("1") ? jsonTiming.getLong("1") : 0;
					long timeTwo = jsonTiming.has("2") ? jsonTiming.getLong("2") : 0;
					long timeThree = jsonTiming.has("3") ? jsonTiming.getLong("3") : 0;
					long timeFour = jsonTiming.has("4") ? jsonTiming.getLong("4") : 0;
					long timeFive = jsonTiming.has("5") ? jsonTiming.getLong("5") : 0;
					long timeSix = jsonTiming.has("6") ? jsonTiming.getLong("6") : 0;
					long timeSever = jsonTiming.has("7") ? jsonTiming.getLong("7") : 0;
					adverImage.setTime_one(timeOne);
					adverImage.setTime_two(timeTwo);
					adverImage.setTime_three(timeThree);
					adverImage.setTime_four(timeFour);
					adverImage.setTime_five(timeFive);
					adverImage.setTime_six(timeSix);
					adverImage.setTime_sever(timeSever);
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return adverImage;
	}

	/**
	 * is Adver is show
	 */
	public static boolean isAdverValid(AdverImage adverImage){
		if(adverImage == null
				|| TextUtils.isEmpty(adverImage.getExpiretime())
				|| TextUtils.isEmpty(adverImage.getMediaUrl())
				|| DateUtils.exceedExpireDate(adverImage.getExpiretime())){
			return false;
		}
		if(adverImage.isParseTiming()){
			long time = getCurrentWeekTime(adverImage);
			int hours = DateUtils.getHours();
			// Bit h of the day's mask enables hour h. For example, mask 12 (binary 1100) at hour 3
			// gives 12 & 8 = 8, so the advert is shown; at hour 1 it gives 12 & 2 = 0, so it is
			// hidden.
			return (time & ((long) Math.pow(2, hours))) != 0;
		}else{
			return true;
		}

	}

	private static long getCurrentWeekTime(AdverImage adverImage){
		// Weekday values 1 to 7 select their own slot, and any other value falls back to slot one.
		switch (DateUtils.getCurrentWeek()){
			case 1 :
				return adverImage.getTime_one();
			case 2 :
				return adverImage.getTime_two();
			case 3 :
				return adverImage.getTime_three();
			case 4 :
				return adverImage.getTime_four();
			case 5 :
				return adverImage.getTime_five();
			case 6 :
				return adverImage.getTime_six();
				case 7 :
					return adverImage.getTime_sever();
			default:
				return adverImage.getTime_one();
		}
	}

	/**
	 * Skips a null advert or an empty media URL. Otherwise it only preloads the image and displays
	 * nothing.
	 */
	public static void prepareLoadAdver(AdverImage adverImage) {
		if (adverImage == null) {
			return;
		}
		String mediaUrl = adverImage.getMediaUrl();
		if (TextUtils.isEmpty(mediaUrl)) {
			return;
		}
		ImageLoadUtils.prepareLoad(mediaUrl, ContextHolder.getContext());
	}
}
