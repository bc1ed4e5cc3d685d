// Stand-in for the Google Mobile Ads SDK's native media content, which MediaViewWrapper puts into a MediaView.
package com.google.android.gms.ads.nativead;

public class MediaContent {
}
