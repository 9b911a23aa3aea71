/*
 * Translates between numeric RTP payload codes, as carried in SDP, and JMF encoding names, one at
 * a time or for a whole list, and holds the codes offered for audio and video. sdpToJmfEncoding
 * and jmfToSdpEncoding use the same table of codes. Unknown input yields null from the first and
 * UNKNOWN_ENCODING from the second.
 */
package com.garvovia.media;

import java.util.ArrayList;
import java.util.List;

public class MediaUtilities {

  /**
   * Audio codes as decimal strings, ready for sdpToJmfEncoding: "3" gives gsm/rtp, "4" gives
   * g723/rtp and "0" gives ULAW/rtp.
   */
  public static final String supportedAudioEncodings[] = {Integer.toString(3),
                                                          Integer.toString(4),
                                                          Integer.toString(0)};

  /**
   * The same three audio codes as ints, listed in a different order from the string array.
   */
  public static final int supportedAudioEncodingsInt[] = {0,
                                                          4,
                                                          3};

  public static final String supportedVideoEncodings[] = {Integer.toString(26),
                                                          Integer.toString(34)};

  public static final int supportedVideoEncodingsInt[] = {26,
                                                          34
                                                        };

  /**
   * Returned by jmfToSdpEncoding for null or unmatched names; no table entry uses a negative code.
   */
  public static final int UNKNOWN_ENCODING = -1;

  /**
   * Converts the given encoding number from SDP to the matching JMF encoding string.
   * @param sdpEncodingStr Encoding string from SDP protocol specification.
   * @return JMF encoding data type, or null if unknown.
   */
  public static String sdpToJmfEncoding(String sdpEncodingStr) {
    int sdpEncoding = UNKNOWN_ENCODING;
    // A non-numeric string such as "PCMU" returns null here, before the switch; a numeric one
    // outside the table, such as "97", falls to default and also returns null.
    try {
      sdpEncoding = Integer.parseInt(sdpEncodingStr);
    } catch (NumberFormatException ex) {return null;}

    switch (sdpEncoding) {
      case 0: return "ULAW/rtp";
      case 3: return "gsm/rtp";
      case 4: return "g723/rtp";
      case 5: return "dvi/rtp";
      case 6: return "dvi/rtp";
      case 8: return "ALAW/rtp";
      case 15: return "g728/rtp";
      case 18: return "g729/rtp";
      case 26: return "jpeg/rtp";
      case 34: return "h263/rtp";
      case 31: return "h261/rtp";
      default: return null;
    }
  }

  /**
   * Names are matched exactly and case-sensitively, so "ulaw/rtp" returns UNKNOWN_ENCODING.
   */
  public static int jmfToSdpEncoding(String jmfEncoding) {
    if (jmfEncoding == null) return UNKNOWN_ENCODING;
    if (jmfEncoding.equals("ULAW/rtp")) return 0;
    if (jmfEncoding.equals("gsm/rtp")) return 3;
    if (jmfEncoding.equals("g723/rtp")) return 4;
    if (jmfEncoding.equals("dvi/rtp")) return 5;
    if (jmfEncoding.equals("dvi/rtp")) return 6;
    if (jmfEncoding.equals("ALAW/rtp")) return 8;
    if (jmfEncoding.equals("g728/rtp")) return 15;
    if (jmfEncoding.equals("g729/rtp")) return 18;
    if (jmfEncoding.equals("h263/rtp")) return 34;
    if (jmfEncoding.equals("jpeg/rtp")) return 26;
    if (jmfEncoding.equals("h261/rtp")) return 31;
    return UNKNOWN_ENCODING;
  }

  /**
   * Non-numeric or unknown codes are dropped, so the result can be shorter than the input; a null
   * list gives an empty list.
   */
  public static List sdpToJmfEncodings(List sdpEncodings) {
    List jmfEncodings = new ArrayList();
    if (sdpEncodings == null) return jmfEncodings;
    String jmfEncoding;
    for (int i = 0; i < sdpEncodings.size(); i++) {
      jmfEncoding  = sdpToJmfEncoding((String)sdpEncodings.get(i));
      if (jmfEncoding != null) jmfEncodings.add(jmfEncoding);
    }

    return jmfEncodings;
  }

}
