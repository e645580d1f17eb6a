package com.renbebex.dev1;

/**
 * Listener bound to one item. A result is handed to the activity together with that item.
 */
final class Audioplayer_1602020290_2b3865b844$16 implements TrackLookup.Listener
{
  final Audioplayer_1602020290_2b3865b844 outer;
  final AudioItem item;
  
  Audioplayer_1602020290_2b3865b844$16(Audioplayer_1602020290_2b3865b844 paramSoundCloudTrackActivity, AudioItem paramAudioItem)
  {
    this.outer = paramSoundCloudTrackActivity;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onResult(TrackLookupResult paramResult)
  {
    Audioplayer_1602020290_2b3865b844.access$3300(this.outer, this.item, paramResult);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 store the message on the activity. Other codes are dropped.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.outer.errorMessage = paramString;
    }
  }
}
