/*
 * Parses the Wrapper part of a VAST response, which points to another VAST document through
 * VASTAdTagURI, and lets the result travel through an Android Parcel. parseWrapper reads the
 * ad-level fields and passes Creatives to XmlUtils.readArray. Its Creative, Linear, VideoClicks
 * and CompanionAd keep only tracking data: events, click tracking and custom click values, with no
 * media files, click-through or companion resources. Each parse method starts on its own start tag
 * and loops to the matching end tag. Each writeToParcel must write fields in the order its CREATOR
 * or Parcel constructor reads them.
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
 * A Wrapper is kept only when it names a non-empty ad tag URI. creatives stays null when no
 * Creatives element appears.
 */
public class VASTWrapper extends VAST.AdInfo {
  public final Creative[] creatives;
  public final String vastAdTagUri;

  public VASTWrapper(String adSystem, String error, String[] impressions, Creative[] creatives, String vastAdTagUri) {
    super(adSystem, error, impressions);
    this.creatives = creatives;
    this.vastAdTagUri = vastAdTagUri;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(adSystem);
    dest.writeString(error);
    // The explicit count lets createFromParcel size the array before readStringArray fills it, so
    // these two entries must stay adjacent and in this order.
    dest.writeInt(impressions.length);
    dest.writeStringArray(impressions);
    dest.writeTypedArray(creatives, flags);
    dest.writeString(vastAdTagUri);
  }

  public static final Parcelable.Creator<VASTWrapper> CREATOR = new Parcelable.Creator<VASTWrapper>() {
    @Override
    public VASTWrapper createFromParcel(Parcel in) {
      String adSystem = in.readString();
      String error = in.readString();
      String[] impressions = new String[in.readInt()];
      in.readStringArray(impressions);
      Creative[] creatives = in.createTypedArray(Creative.CREATOR);
      String vastAdTagUri = in.readString();
      return new VASTWrapper(adSystem, error, impressions, creatives, vastAdTagUri);
    }

    @Override
    public VASTWrapper[] newArray(int size) {
      return new VASTWrapper[size];
    }
  };

  public static VASTWrapper parseWrapper(XmlPullParser parser) throws IOException, XmlPullParserException {
    // require needs a start tag named exactly Wrapper, while the children below are compared
    // ignoring case.
    parser.require(XmlPullParser.START_TAG, null, "Wrapper");
    String adSystem = null;
    String error = null;
    List<String> impressions = new ArrayList<>();
    Creative[] creatives = null;
    String vastAdTagUri = null;

    // Ends at the first END_TAG seen, so each branch must consume its entire child. Impression
    // values accumulate, while repeated single elements overwrite.
    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() == XmlPullParser.START_TAG) {
        String name = parser.getName();
        if (name.equalsIgnoreCase("AdSystem")) {
          adSystem = XmlUtils.readText(parser, name);
        } else if (name.equalsIgnoreCase("Error")) {
          error = XmlUtils.readText(parser, name);
        } else if (name.equalsIgnoreCase("Impression")) {
          impressions.add(XmlUtils.readText(parser, name));
        } else if (name.equalsIgnoreCase("VASTAdTagURI")) {
          vastAdTagUri = XmlUtils.readText(parser, name);
        } else if (name.equalsIgnoreCase("Creatives")) {
          creatives = XmlUtils.readArray(parser, "Creative", Creative.class);
        } else {
          XmlUtils.skip(parser);
        }
      }
    }

    // Without a non-empty VASTAdTagURI the wrapper is discarded even if creatives were parsed.
    // Unlike VASTInLine, missing creatives do not reject it.
    if (vastAdTagUri == null || vastAdTagUri.length() == 0) {
      return null;
    }

    // Empty rather than null when no Impression was present, which keeps impressions.length in
    // writeToParcel defined.
    String[] impressionsArr = impressions.toArray(new String[impressions.size()]);

    return new VASTWrapper(adSystem, error, impressionsArr, creatives, vastAdTagUri);
  }

  /**
   * The wrapper creative has no emptiness check, so parseCreative returns an object even when both
   * linear and companionAds are null.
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
      int id = XmlUtils.readIntAttribute(parser, "id");
      int sequence = XmlUtils.readIntAttribute(parser, "sequence");
      // Attributes are read while the parser is still on the Creative start tag.
      int adID = XmlUtils.readIntAttribute(parser, "adID");

      Linear linear = null;
      CompanionAd[] companionAds = null;

      while (parser.next() != XmlPullParser.END_TAG) {
        if (parser.getEventType() == XmlPullParser.START_TAG) {
          String name = parser.getName();
          if (name.equalsIgnoreCase("Linear")) {
            linear = Linear.parseLinear(parser);
          } else if (name.equalsIgnoreCase("CompanionAds")) {
            companionAds = XmlUtils.readArray(parser, "Companion", CompanionAd.class);
          } else {
            XmlUtils.skip(parser);
          }
        }
      }

      // A Creative with only skipped children still yields an object with null linear and
      // companionAds, which writeParcelable and writeTypedArray store as nulls and the CREATOR
      // reads back as nulls.
      return new Creative(id, sequence, adID, linear, companionAds);
    }
  }

  /**
   * The wrapper Linear carries only the tracking events and video clicks inherited from
   * VAST.Linear.
   */
  public static class Linear extends VAST.Linear<VideoClicks> {
    public Linear(VAST.TrackingEvent[] trackingEvents, VideoClicks videoClicks) {
      super(trackingEvents, videoClicks);
    }

    @Override
    public int describeContents() {
      return 0;
    }

    public static final Parcelable.Creator<Linear> CREATOR = new Parcelable.Creator<Linear>() {
      @Override
      public Linear createFromParcel(Parcel in) {
        // Tracking events are read before video clicks, the order in which writeToParcel writes
        // them.
        VAST.TrackingEvent[] trackingEvents = in.createTypedArray(VAST.TrackingEvent.CREATOR);
        VideoClicks videoClicks = in.readParcelable(VideoClicks.class.getClassLoader());
        return new Linear(trackingEvents, videoClicks);
      }

      @Override
      public Linear[] newArray(int size) {
        return new Linear[size];
      }
    };

    public static Linear parseLinear(XmlPullParser parser) throws IOException, XmlPullParserException {
      parser.require(XmlPullParser.START_TAG, null, "Linear");

      VideoClicks videoClicks = null;
      VAST.TrackingEvent[] trackingEvents = null;

      while (parser.next() != XmlPullParser.END_TAG) {
        if (parser.getEventType() == XmlPullParser.START_TAG) {
          String name = parser.getName();
          if (name.equalsIgnoreCase("TrackingEvents")) {
            trackingEvents = XmlUtils.readArray(parser, "Tracking", VAST.TrackingEvent.class);
          } else if (name.equalsIgnoreCase("VideoClicks")) {
            videoClicks = VideoClicks.parseVideoClicks(parser);
          } else {
            XmlUtils.skip(parser);
          }
        }
      }

      // Null when neither TrackingEvents nor usable VideoClicks were found; a VideoClicks that
      // parseVideoClicks rejected counts as absent.
      if (trackingEvents == null && videoClicks == null) {
        return null;
      }

      return new Linear(trackingEvents, videoClicks);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeTypedArray(trackingEvents, flags);
      dest.writeParcelable(videoClicks, flags);
    }
  }

  /**
   * Wrapper video clicks hold only click tracking and custom click; a ClickThrough child falls
   * into the skip branch.
   */
  public static class VideoClicks extends VAST.VideoClicks {
    private VideoClicks(String clickTracking, String customClick) {
      super(clickTracking, customClick);
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(clickTracking);
      dest.writeString(customClick);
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
      // Arguments are evaluated left to right, so the reads match writeToParcel's order of
      // clickTracking, then customClick.
      super(in.readString(), in.readString());
    }

    public static VideoClicks parseVideoClicks(XmlPullParser parser) throws IOException, XmlPullParserException {
      parser.require(XmlPullParser.START_TAG, null, "VideoClicks");
      String clickTracking = null;
      String customClick = null;

      while (parser.next() != XmlPullParser.END_TAG) {
        if (parser.getEventType() == XmlPullParser.START_TAG) {
          String name = parser.getName();
          if (name.equalsIgnoreCase("ClickTracking")) {
            clickTracking = XmlUtils.readText(parser, name);
          } else if (name.equalsIgnoreCase("CustomClick")) {
            customClick = XmlUtils.readText(parser, name);
          } else {
            XmlUtils.skip(parser);
          }
        }
      }

      // Null when both values are null or empty, so a VideoClicks with only a ClickThrough yields
      // null here.
      if (TextUtils.isEmpty(clickTracking) && TextUtils.isEmpty(customClick)) {
        return null;
      }

      return new VideoClicks(clickTracking, customClick);
    }
  }

  /**
   * The wrapper companion keeps only id, size, click tracking and tracking events, and
   * parseCompanionAd never rejects one.
   */
  public static class CompanionAd extends VAST.CompanionAd implements Parcelable {
    private CompanionAd(int id, int width, int height, String clickTrackingUri, VAST.TrackingEvent[] trackingEvents) {
      super(id, width, height, clickTrackingUri, trackingEvents);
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
      // Reads id, width and height, then the click tracking URI and events, in the order
      // writeToParcel wrote them.
      super(in.readInt(), in.readInt(), in.readInt(), in.readString(),
              in.createTypedArray(VAST.TrackingEvent.CREATOR));
    }

    public static CompanionAd parseCompanionAd(XmlPullParser parser) throws IOException, XmlPullParserException {
      parser.require(XmlPullParser.START_TAG, null, "Companion");
      // The id and size attributes are read on the Companion start tag, before the loop moves into
      // its children.
      int id = XmlUtils.readIntAttribute(parser, "id");
      int width = XmlUtils.readIntAttribute(parser, "width");
      int height = XmlUtils.readIntAttribute(parser, "height");
      VAST.TrackingEvent[] trackingEvents = null;
      String clickTrackingUri = null;

      while (parser.next() != XmlPullParser.END_TAG) {
        if (parser.getEventType() == XmlPullParser.START_TAG) {
          String name = parser.getName();
          if (name.equalsIgnoreCase("CompanionClickTracking")) {
            clickTrackingUri = XmlUtils.readText(parser, name);
          } else if (name.equalsIgnoreCase("TrackingEvents")) {
            trackingEvents = XmlUtils.readArray(parser, "Tracking", VAST.TrackingEvent.class);
          } else {
            XmlUtils.skip(parser);
          }
        }
      }

      // Resource elements such as StaticResource fall into the skip branch, so a companion is
      // returned even when it has no children at all.
      return new CompanionAd(id, width, height, clickTrackingUri, trackingEvents);
    }
  }
}
