/*
 * Builds a multipart POST that publishes a message, with an optional JPEG bitmap, media file,
 * geocoded location and category. The caller picks the destination or recipient in a constructor,
 * then calls the add/attach/set methods. Those calls must come before getUriRequestObject, because
 * the whole body is assembled there from the stored fields. After a successful response,
 * getLiveFeedUrl reads the parsed result node, and detectSparkIdFromLiveFeedUrl takes the numeric
 * id from the end of that URL.
 */
package com.galtavia.backstage.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.util.Log;

import com.galtavia.backstage.util.MultiPartEntityWithProgress;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;

public class SparkSendRequest extends XMLRequest {

	/**
	 * These MIME constants are sent as the "type" part, and addBitmap forces MimeTypeImage.
	 */
	public static final String MimeTypeImage = "wfm/image";
	public static final String MimeTypeAudio = "wfm/audio";
	public static final String MimeTypeVideo = "wfm/videofile";
	public static final String MimeTypeText = "wfm/link";
	
	public static final int SPARK_DESTINATION_WALL = 0;
	public static final int SPARK_DESTINATION_NEWS = 1; 
	public static final int SPARK_DESTINATION_PRIVATE = 2;
	
	/**
	 * Used as the name of a body part whose value is always "true"; it is protected and non-final,
	 * so a subclass can replace it.
	 */
	protected String requestTypeName = "spark";
	protected Bitmap attachedBitmap;
	protected String externalMediaFilename;
	protected String mimeType;
	protected String description;
	
	protected Location location;
	protected Context context;
	
	private int destination;
	/**
	 * Sent as the "to" part, where -1 stands for no recipient.
	 */
	private long toUser = -1;
	protected String lykkeLiCategory;
	protected MultiPartEntityWithProgress.ProgressListener sendProgressListener;
	
	/** Constructor for publishing to wall or news (or private inbox). The message also can have a mime content
	 * type and a mimeType needs to be provided.
	 * @param mimeType content type
	 * @param description some description or a text message if mime type identifies a plain text message
	 * @param destination one of SPARK_DESTINATION_WALL / SPARK_DESTINATION_NEWS / SPARK_DESTINATION_PRIVATE
	 */
	public SparkSendRequest(String mimeType, String description, int destination) {
		// This constructor leaves toUser at -1 even when destination is SPARK_DESTINATION_PRIVATE.
		this.destination = destination;
		this.mimeType = mimeType;
		this.description = description;
	}

	/** Constructor for publishing a message to private inbox of a user
	 * @param mimeType
	 * @param description
	 * @param toUser user handle
	 */
	public SparkSendRequest(String mimeType, String description, long toUser) {
		// A handle of 0 falls back to a wall post: 0 gives to=-1 and WALL, while 42 gives to=42
		// and PRIVATE.
		this.toUser = (toUser == 0) ? -1 : toUser;
		this.destination = (toUser == 0) ? SPARK_DESTINATION_WALL : SPARK_DESTINATION_PRIVATE;
		this.mimeType = mimeType;
		this.description = description;
	}
	
	@Override
	public String getCommand() {
		// Everything is sent in the multipart body, so the command is fixed and getParams adds no
		// query string.
		return "preview";
	}

	@Override
	public String getParams() {
		return "";
	}

	@Override
	protected HttpUriRequest getUriRequestObject(String requestUrl) {
		HttpPost request = new HttpPost(requestUrl);
	
        try {
        	// The body is rebuilt on each call, and a new FileInputStream is opened each time a
        	// media file is attached.
        	MultiPartEntityWithProgress mp = new MultiPartEntityWithProgress();
        	
        	mp.addPart("bandId", new StringBody("75"));
        	mp.addPart("a", new StringBody("accept"));
        	mp.addPart("to", new StringBody(String.valueOf(toUser)));
        	mp.addPart(requestTypeName, new StringBody("true"));
        	mp.addPart("type", new StringBody(mimeType));
    		mp.addPart("markRead", new StringBody("false"));
    		mp.addPart("message", new StringBody(""));
    		mp.addPart("description", new StringBody(description, Charset.forName("UTF-8")));
    		// The value is "true" only for SPARK_DESTINATION_PRIVATE and "false" for wall and
    		// news.
    		mp.addPart("markPrivate", new StringBody(String.valueOf( destination == SPARK_DESTINATION_PRIVATE) ));
        	
        	if (lykkeLiCategory != null) {
        		Log.d("Backstage", "Adding to request Nova Vale parameter tags=" + lykkeLiCategory);
        		mp.addPart("tags", new StringBody(lykkeLiCategory));
        	}
        	
        	// News posts also carry "toBand" with the same value as "bandId".
        	if (destination == SPARK_DESTINATION_NEWS) {
        		mp.addPart("toBand", new StringBody("75"));
        	}
        	
        	// The bitmap is compressed in memory to JPEG at quality 90 and uploaded under the
        	// fixed name image.jpg.
        	if (attachedBitmap != null) { // bitmap "image.jpg" file
	            ByteArrayOutputStream bos = new ByteArrayOutputStream();
	            attachedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
	            byte[] data = bos.toByteArray();
	            ByteArrayBody bab = new ByteArrayBody(data, "image.jpg");
	            mp.addPart("file", bab);
        	}
        	
        	// Both this part and the bitmap part are named "file", so setting both a bitmap and a
        	// media file adds two parts of that name.
        	if (externalMediaFilename != null) { // any other file
        		final File file = new File(externalMediaFilename);
        		// The upload name is the text after the last slash, so "/sdcard/a/clip.mp4" gives
        		// "clip.mp4"; with no slash, lastIndexOf returns -1 and the whole string is kept.
        		final String filename = externalMediaFilename.substring(externalMediaFilename.lastIndexOf("/") + 1);
            	
        		// getContentLength is overridden to report the file size instead of the unknown
        		// length a stream body reports, and mimeType becomes the part's content type.
        		InputStreamBody inputStreamBody = new InputStreamBody(new FileInputStream(file), mimeType, filename) {
        		    @Override
        		    public long getContentLength() {
        		        return file.length();
        		    }
        		};
            	
        		mp.addPart("file", inputStreamBody);
        	}
        	
        	if (location != null) {
        		// Locale.US keeps the decimal point a dot on any device, and "%.6f" rounds
        		// 52.5200066 to "52.520007".
        		mp.addPart("latitude", new StringBody(String.format(Locale.US, "%.6f", location.getLatitude()))); 
        		mp.addPart("longitude", new StringBody(String.format(Locale.US, "%.6f", location.getLongitude())));
        		
        		// Reverse geocoding runs synchronously while the request is built, using the
        		// context given to addLocation. An IOException is only printed, so the coordinates
        		// are still sent, just without the place names.
        		Geocoder geocoder = new Geocoder(context);
    			try {
					List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
		        	// Only the first address is used, and each place-name part is added only when
		        	// that field is non-null.
		        	if (addresses != null && addresses.size() > 0) {
		        		Address address = addresses.get(0);
		        		Log.d("Backstage", address.toString());
		        	
		        		if (address.getLocality() != null) {
		        			mp.addPart("city", new StringBody(address.getLocality()));
		        		}
		        		
		        		if (address.getCountryName() != null) {
		        			mp.addPart("country", new StringBody(address.getCountryName()));
		        		}
		        		
		        		if (address.getAdminArea() != null) {
		        			mp.addPart("state", new StringBody(address.getAdminArea()));
		        		}
		        		
		        		if (address.getSubAdminArea() != null) {
		        			mp.addPart("subAdministrativeArea", new StringBody(address.getSubAdminArea()));
		        		}
		        	}
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
        	
        	request.setEntity(mp);

			// The progress listener is optional and is attached to the same entity that was set on
			// the request.
			if (sendProgressListener != null) mp.setProgressListener(sendProgressListener);     	   
        	
        } catch (Exception e) {
        	// Any failure while building the body, such as a missing media file, fails the
        	// request instead of sending a POST without its body.
        	e.printStackTrace();
        	throw new RuntimeException(e);
        }
        
		return request;
	}

	public void addBitmap(Bitmap selectedImage) {
		// Replaces any mimeType passed to the constructor, so a bitmap always goes out as an
		// image.
		this.attachedBitmap = selectedImage;
		this.mimeType = MimeTypeImage;		
	}
	
	public void attachExternalMedia(String filename, String mimeType) {
		// filename is a file path read when the request is built, and mimeType serves as both the
		// "type" part and the file part's content type.
		this.externalMediaFilename = filename;
		this.mimeType = mimeType;
	}

	public String getMimeType() {
		return mimeType;
	}
	
	public void addLocation(final Location location, final Context context) {
		this.location = location;
		// The context is kept only for the Geocoder in getUriRequestObject.
		this.context = context;
	}

	public String getLiveFeedUrl() {
		// Valid only after a successful response has set resultNode; it returns null when there is
		// no livefeedUrl child.
		return resultNode.hasChild("livefeedUrl") ? resultNode.getChild("livefeedUrl").getContent() : null;
	}
	
	public String getDescription() {
		return description;
	}

	public static long detectSparkIdFromLiveFeedUrl(String liveFeedUrl) {
		// A null URL gives 0, "x/sparks/1234" gives 1234, and "x/1234/" also gives 1234 because
		// split drops trailing empty strings. A non-numeric last segment throws
		// NumberFormatException.
		if (liveFeedUrl == null) return 0;
		
		// the spark id is the last path segment of the feed url
		String[] s = liveFeedUrl.split("/");
		return Long.valueOf(s[s.length-1]);
	}

	public void setProgressListener(MultiPartEntityWithProgress.ProgressListener sendProgressListener) {
		this.sendProgressListener = sendProgressListener;
	}
	
	public void addLykkeLiCategory(String lykkeLiSparkCategory) {
		Log.d("BackStage", "Adding Nova Vale band category: " + lykkeLiSparkCategory);
		// The stored value is sent as the "tags" part.
		lykkeLiCategory = lykkeLiSparkCategory;
	}
}
