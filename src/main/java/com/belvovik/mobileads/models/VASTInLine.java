/*
 * Parses the InLine part of a VAST response into an immutable tree of creatives, linear videos,
 * click targets and companion ads, and lets each node travel through an Android Parcel.
 * parseInline walks the InLine children and passes the Creatives list to XmlUtils.readArray.
 * Creative.parseCreative in turn calls Linear.parseLinear and reads Companion lists, and
 * Linear.parseLinear calls VideoClicks.parseVideoClicks. Each parse method starts with the parser
 * on its own start tag, loops to the matching end tag, and returns null when the element lacks the
 * content that makes it usable. Each writeToParcel must write fields in exactly the order its
 * CREATOR or Parcel constructor reads them.
 */
package com.belvovik.mobileads.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belvovik.mobileads.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An InLine ad holds the playable creatives plus descriptive text. A non-null result of
 * parseInline always has at least one creative, while title, description, advertiser and survey
 * stay null when their elements are absent.
 */
public class VASTInLine extends VAST.AdInfo {
  public final Creative[] creatives;
  public final String title;
  public final String description;
  public final String advertiser;
  public final String survey;

  public VASTInLine(String adSystem, String error, String[] impressions, Creative[] creatives, String title, String description, String advertiser, String survey) {
    super(adSystem, error, impressions);
    this.creatives = creatives;
    this.title = title;
    this.description = description;
    this.advertiser = advertiser;
    this.survey = survey;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(adSystem);
    dest.writeString(error);
    // The count is written separately so createFromParcel can allocate an array of the right size
    // before readStringArray fills it. These two writes and the matching two reads must stay
    // adjacent and in this order.
    dest.writeInt(impressions.length);
    dest.writeStringArray(impressions);
    // writeTypedArray stores each creative through Creative.writeToParcel, and createFromParcel
    // restores them with Creative.CREATOR at the same position in the stream.
    dest.writeTypedArray(creatives, flags);
    dest.writeString(title);
    dest.writeString(description);
    dest.writeString(advertiser);
    dest.writeString(survey);
  }

  public static final Parcelable.Creator<VASTInLine> CREATOR = new Parcelable.Creator<VASTInLine>() {
    @Override
    public VASTInLine createFromParcel(Parcel in) {
      String adSystem = in.readString();
      String error = in.readString();
      // Uses the count written just before the impressions, so readStringArray gets an array of
      // matching length to fill.
      String[] impressions = new String[in.readInt()];
      in.readStringArray(impressions);
      Creative[] creatives = in.createTypedArray(Creative.CREATOR);
      String title = in.readString();
      String description = in.readString();
      String advertiser = in.readString();
      String survey = in.readString();
      return new VASTInLine(adSystem, error, impressions, creatives, title, description, advertiser, survey);
    }

    @Override
    public VASTInLine[] newArray(int size) {
      return new VASTInLine[size];
    }
  };

  public static VASTInLine parseInline(XmlPullParser parser) throws IOException, XmlPullParserException {
    // require throws unless the parser sits on a start tag named exactly InLine, while the
    // children below are matched ignoring case.
    parser.require(XmlPullParser.START_TAG, null, "InLine");
    String adSystem = null;
    String error = null;
    // Impressions accumulate, so each Impression element adds an entry, whereas a repeated single
    // element such as AdTitle just overwrites the earlier value.
    List<String> impressions = new ArrayList<>();
    Creative[] creatives = null;
    String title = null;
    String description = null;
    String advertiser = null;
    String survey = null;

    // The loop ends at the first END_TAG it meets, so every branch must consume its whole child
    // element. A child left half read would end the InLine parse at that child's end tag.
    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() == XmlPullParser.START_TAG) {
        String name = parser.getName();
        if (name.equalsIgnoreCase("AdSystem")) {
          adSystem = XmlUtils.readText(parser, name);
        } else if (name.equalsIgnoreCase("Error")) {
          error = XmlUtils.readText(parser, name);
        } else if (name.equalsIgnoreCase("Impression")) {
          impressions.add(XmlUtils.readText(parser, name));
        } else if (name.equalsIgnoreCase("AdTitle")) {
          title = XmlUtils.readText(parser, name);
        } else if (name.equalsIgnoreCase("Description")) {
          description = XmlUtils.readText(parser, name);
        } else if (name.equalsIgnoreCase("Advertiser")) {
          advertiser = XmlUtils.readText(parser, name);
        } else if (name.equalsIgnoreCase("Survey")) {
          survey = XmlUtils.readText(parser, name);
        } else if (name.equalsIgnoreCase("Creatives")) {
          // A second Creatives element replaces the array from the first rather than adding to it.
          creatives = XmlUtils.readArray(parser, "Creative", Creative.class);
        } else {
          XmlUtils.skip(parser);
        }
      }
    }

    // An InLine with no usable creative is discarded as a whole, so callers must handle a null
    // result. An empty Creatives element is treated the same as a missing one.
    if (creatives == null || creatives.length == 0) {
      return null;
    }

    // Without any Impression element this is an empty array rather than null, which keeps
    // impressions.length in writeToParcel defined.
    String[] impressionsArr = impressions.toArray(new String[impressions.size()]);

    return new VASTInLine(adSystem, error, impressionsArr, creatives, title, description, advertiser, survey);
  }

  /**
   * parseCreative keeps a creative only when it has a Linear, a non-empty companion array, or
   * both, so either field alone may be null.
   */
  public static class Creative extends VAST.Creative {
    public final Linear linear;
    public final CompanionAd[] companionAds;

    public Creative(int id, int sequence, int adId, Linear linear, CompanionAd[] companionAds) {
      super(id, sequence, adId);
      this.linear = linear;
      this.companionAds = companionAds;
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeInt(id);
      dest.writeInt(sequence);
      dest.writeInt(adId);
      // writeParcelable records the class name so readParcelable can rebuild the Linear with
      // Linear's class loader, and a null linear comes back as null.
      dest.writeParcelable(linear, flags);
      dest.writeTypedArray(companionAds, flags);
    }

    public static final Parcelable.Creator<Creative> CREATOR = new Parcelable.Creator<Creative>() {
      @Override
      public Creative createFromParcel(Parcel in) {
        int id = in.readInt();
        int sequence = in.readInt();
        int adId = in.readInt();
        Linear linear = in.readParcelable(Linear.class.getClassLoader());
        CompanionAd[] companionAds = in.createTypedArray(CompanionAd.CREATOR);
        return new Creative(id, sequence, adId, linear, companionAds);
      }

      @Override
      public Creative[] newArray(int size) {
        return new Creative[size];
      }
    };

    public static Creative parseCreative(XmlPullParser parser) throws IOException, XmlPullParserException {
      parser.require(XmlPullParser.START_TAG, null, "Creative");
      // Attributes are only available while the parser is on the start tag, so all three are read
      // before the loop moves on to the children.
      int id = XmlUtils.readIntAttribute(parser, "id");
      int sequence = XmlUtils.readIntAttribute(parser, "sequence");
      int adID = XmlUtils.readIntAttribute(parser, "adID");

      Linear linear = null;
      CompanionAd[] companionAds = null;

      while (parser.next() != XmlPullParser.END_TAG) {
        if (parser.getEventType() == XmlPullParser.START_TAG) {
          String name = parser.getName();
          if (name.equalsIgnoreCase("Linear")) {
            // parseLinear returns null when the Linear has no MediaFiles, and the creative then
            // depends on its companions to survive.
            linear = Linear.parseLinear(parser);
          } else if (name.equalsIgnoreCase("CompanionAds")) {
            companionAds = XmlUtils.readArray(parser, "Companion", CompanionAd.class);
          } else {
            XmlUtils.skip(parser);
          }
        }
      }

      // Dropped when it has neither a Linear nor any companion, for example a Creative holding
      // only a NonLinearAds element, which the else branch skips.
      if (linear == null && (companionAds == null || companionAds.length == 0)) {
        return null;
      }

      return new Creative(id, sequence, adID, linear, companionAds);
    }
  }

  /**
   * The InLine Linear adds media files and turns the duration and skip offset into ints once, at
   * construction.
   */
  public static class Linear extends VAST.Linear<VideoClicks> {
    /**
     * -1 when no skipoffset attribute exists or a percentage offset cannot be computed; otherwise
     * it is in the same units VAST.parseTime gives the duration.
     */
    public final int skipOffset;
    public final int duration;
    public final VAST.MediaFile[] mediaFiles;

    private Linear(String skipOffset, String durationStr, VAST.TrackingEvent[] trackingEvents, VideoClicks videoClicks, VAST.MediaFile[] mediaFiles) {
      super(trackingEvents, videoClicks);
      this.mediaFiles = mediaFiles;

      // Duration is parsed first because a percentage skip offset is computed as a share of it.
      duration = VAST.parseTime(durationStr);
      if (skipOffset == null) {
        this.skipOffset = -1;
      } else {
        // A value containing % is relative to the duration; any other value is parsed as an
        // absolute time by VAST.parseTime.
        if (skipOffset.contains("%")) {
          this.skipOffset = computeOffset(skipOffset, duration);
        } else {
          this.skipOffset = VAST.parseTime(skipOffset);
        }
      }
    }

    // Turns a percentage skip offset into a share of the duration; -1 when it cannot be computed.
    private static int computeOffset(String skipOffset, int duration) {
      // A non-positive duration cannot yield a share, so an unparsed or zero Duration gives -1
      // here before any arithmetic.
      if (TextUtils.isEmpty(skipOffset) || duration <= 0) {
        return -1;
      }

      try {
        skipOffset = skipOffset.contains("%") ? skipOffset.replace("%", "") : skipOffset;
        // Example: skipoffset 25% with a duration of 30000 becomes "25", then 0.25 × 30000 = 7500.
        // The cast truncates, so 33% of 10 gives 3.3 and then 3.
        return (int) ((Float.parseFloat(skipOffset) / 100f) * duration);
      } catch (Exception e) {
        return -1;
      }
    }

    @Override
    public int describeContents() {
      return 0;
    }

    public static final Parcelable.Creator<Linear> CREATOR = new Parcelable.Creator<Linear>() {
      @Override
      public Linear createFromParcel(Parcel in) {
        return new Linear(in);
      }

      @Override
      public Linear[] newArray(int size) {
        return new Linear[size];
      }
    };

    /**
     * Reads in writeToParcel's order: tracking events and video clicks for the superclass first,
     * then skip offset, duration and media files. The converted ints are restored as they are,
     * bypassing the parsing constructor.
     */
    public Linear(Parcel in) {
      super(in.createTypedArray(VAST.TrackingEvent.CREATOR), (VideoClicks) in.readParcelable(VideoClicks.class.getClassLoader()));
      this.skipOffset = in.readInt();
      this.duration = in.readInt();
      this.mediaFiles = in.createTypedArray(VAST.MediaFile.CREATOR);
    }

    public static Linear parseLinear(XmlPullParser parser) throws IOException, XmlPullParserException {
      parser.require(XmlPullParser.START_TAG, null, "Linear");

      VAST.MediaFile[] mediaFiles = null;
      VideoClicks videoClicks = null;
      VAST.TrackingEvent[] trackingEvents = null;
      // skipoffset is read while still on the Linear start tag, before next() moves past it. The
      // attribute is looked up by this lowercase name.
      String skipOffset = XmlUtils.readAttribute(parser, "skipoffset");
      String duration = null;

      while (parser.next() != XmlPullParser.END_TAG) {
        if (parser.getEventType() == XmlPullParser.START_TAG) {
          String name = parser.getName();
          if (name.equalsIgnoreCase("TrackingEvents")) {
            trackingEvents = XmlUtils.readArray(parser, "Tracking", VAST.TrackingEvent.class);
          } else if (name.equalsIgnoreCase("VideoClicks")) {
            videoClicks = VideoClicks.parseVideoClicks(parser);
          } else if (name.equalsIgnoreCase("Duration")) {
            duration = XmlUtils.readText(parser, name);
          } else if (name.equalsIgnoreCase("MediaFiles")) {
            mediaFiles = XmlUtils.readArray(parser, "MediaFile", VAST.MediaFile.class);
          } else {
            XmlUtils.skip(parser);
          }
        }
      }

      // Only a missing MediaFiles element makes the Linear null. An empty MediaFiles element still
      // passes, and a missing Duration or TrackingEvents just leaves that argument null.
      if (mediaFiles == null) {
        return null;
      }

      return new Linear(skipOffset, duration, trackingEvents, videoClicks, mediaFiles);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeTypedArray(trackingEvents, flags);
      dest.writeParcelable(videoClicks, flags);
      dest.writeInt(skipOffset);
      dest.writeInt(duration);
      dest.writeTypedArray(mediaFiles, flags);
    }
  }

  /**
   * The InLine VideoClicks adds the ClickThrough target to the click tracking and custom click
   * values held by the superclass.
   */
  public static class VideoClicks extends VAST.VideoClicks {
    public final String clickThrough;

    private VideoClicks(String clickTracking, String customClick, String clickThrough) {
      super(clickTracking, customClick);
      this.clickThrough = clickThrough;
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      // The order must match the Parcel constructor, where the first two reads feed
      // super(clickTracking, customClick).
      dest.writeString(clickTracking);
      dest.writeString(customClick);
      dest.writeString(clickThrough);
    }

    public static final Parcelable.Creator<VideoClicks> CREATOR = new Parcelable.Creator<VideoClicks>() {
      @Override
      public VideoClicks createFromParcel(Parcel in) {
        return new VideoClicks(in);
      }

      @Override
      public VideoClicks[] newArray(int size) {
        return new VideoClicks[size];
      }
    };

    public VideoClicks(Parcel in) {
      // Java evaluates arguments left to right, so the first string read becomes clickTracking and
      // the second customClick, matching writeToParcel.
      super(in.readString(), in.readString());
      this.clickThrough = in.readString();
    }

    public static VideoClicks parseVideoClicks(XmlPullParser parser) throws IOException, XmlPullParserException {
      parser.require(XmlPullParser.START_TAG, null, "VideoClicks");
      String clickThrough = null;
      String customClick = null;
      String clickTracking = null;

      while (parser.next() != XmlPullParser.END_TAG) {
        if (parser.getEventType() == XmlPullParser.START_TAG) {
          String name = parser.getName();
          if (name.equalsIgnoreCase("ClickThrough")) {
            clickThrough = XmlUtils.readText(parser, name);
          } else if (name.equalsIgnoreCase("ClickTracking")) {
            clickTracking = XmlUtils.readText(parser, name);
          } else if (name.equalsIgnoreCase("CustomClick")) {
            customClick = XmlUtils.readText(parser, name);
          } else {
            XmlUtils.skip(parser);
          }
        }
      }
      // Returns null only when all three values are null or empty; a single non-empty value, such
      // as a ClickThrough alone, keeps the object.
      if (TextUtils.isEmpty(clickThrough) && (TextUtils.isEmpty(customClick) && TextUtils.isEmpty(clickTracking))) {
        return null;
      }

      return new VideoClicks(clickTracking, customClick, clickThrough);
    }
  }

  /**
   * parseCompanionAd keeps a companion only if it carries at least one displayable resource.
   */
  public static class CompanionAd extends VAST.CompanionAd {
    public final VAST.StaticResource staticResource;
    public final String iFrameResource;
    public final String htmlResource;
    public final String clickThrough;

    private CompanionAd(int id, int width, int height, String clickTrackingUri, VAST.TrackingEvent[] trackingEvents, VAST.StaticResource staticResource, String iFrameResource, String htmlResource, String clickThrough) {
      super(id, width, height, clickTrackingUri, trackingEvents);
      this.staticResource = staticResource;
      this.iFrameResource = iFrameResource;
      this.htmlResource = htmlResource;
      this.clickThrough = clickThrough;
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeInt(id);
      dest.writeInt(width);
      dest.writeInt(height);
      dest.writeString(clickTrackingUri);
      dest.writeTypedArray(trackingEvents, flags);
      // staticResource goes through writeParcelable, so a companion with only an IFrame or HTML
      // resource round-trips a null here.
      dest.writeParcelable(staticResource, flags);
      dest.writeString(iFrameResource);
      dest.writeString(htmlResource);
      dest.writeString(clickThrough);
    }

    public static final Parcelable.Creator<CompanionAd> CREATOR = new Parcelable.Creator<CompanionAd>() {
      @Override
      public CompanionAd createFromParcel(Parcel in) {
        return new CompanionAd(in);
      }

      @Override
      public CompanionAd[] newArray(int size) {
        return new CompanionAd[size];
      }
    };

    protected CompanionAd(Parcel in) {
      // Arguments are evaluated left to right, so the three ints become id, width and height in
      // the order writeToParcel wrote them, followed by the tracking URI and events.
      super(in.readInt(), in.readInt(), in.readInt(), in.readString(), in.createTypedArray(VAST.TrackingEvent.CREATOR));
      this.staticResource = in.readParcelable(VAST.StaticResource.class.getClassLoader());
      this.iFrameResource = in.readString();
      this.htmlResource = in.readString();
      this.clickThrough = in.readString();
    }

    public static CompanionAd parseCompanionAd(XmlPullParser parser) throws IOException, XmlPullParserException {
      parser.require(XmlPullParser.START_TAG, null, "Companion");
      // The id and size attributes must be read here, before the loop advances the parser past the
      // Companion start tag.
      int id = XmlUtils.readIntAttribute(parser, "id");
      int width = XmlUtils.readIntAttribute(parser, "width");
      int height = XmlUtils.readIntAttribute(parser, "height");
      VAST.TrackingEvent[] trackingEvents = null;
      String clickTrackingUri = null;
      VAST.StaticResource staticResource = null;
      String iFrameResourceUrl = null;
      String htmlResource = null;
      String clickThrough = null;

      while (parser.next() != XmlPullParser.END_TAG) {
        if (parser.getEventType() == XmlPullParser.START_TAG) {
          String name = parser.getName();
          if (name.equalsIgnoreCase("CompanionClickTracking")) {
            clickTrackingUri = XmlUtils.readText(parser, name);
          } else if (name.equalsIgnoreCase("TrackingEvents")) {
            trackingEvents = XmlUtils.readArray(parser, "Tracking", VAST.TrackingEvent.class);
          } else if (name.equalsIgnoreCase("StaticResource")) {
            staticResource = VAST.StaticResource.parseStaticResource(parser);
          } else if (name.equalsIgnoreCase("IFrameResource")) {
            iFrameResourceUrl = XmlUtils.readText(parser, name);
          } else if (name.equalsIgnoreCase("HTMLResource")) {
            htmlResource = XmlUtils.readText(parser, name);
          } else if (name.equalsIgnoreCase("CompanionClickThrough")) {
            clickThrough = XmlUtils.readText(parser, name);
          } else {
            XmlUtils.skip(parser);
          }
        }
      }

      // Null unless at least one resource can be shown: a StaticResource with a non-empty uri, an
      // IFrameResource or an HTMLResource. A CompanionClickThrough alone is not enough.
      if ((staticResource == null || TextUtils.isEmpty(staticResource.uri))
              && TextUtils.isEmpty(iFrameResourceUrl) && TextUtils.isEmpty(htmlResource)) {
        return null;
      }

      return new CompanionAd(id, width, height, clickTrackingUri, trackingEvents, staticResource, iFrameResourceUrl, htmlResource, clickThrough);
    }
  }
}
