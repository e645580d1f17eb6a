package com.renbebex.dev1;

/**
 * Fallback with no track info. It shows the same details dialog with only title and location
 * filled and the other fields empty.
 */
final class Audioplayer_1602020290_2b3865b844$18
  implements Runnable
{
  final Audioplayer_1602020290_2b3865b844 outer;
  final AudioItem item;
  
  Audioplayer_1602020290_2b3865b844$18(Audioplayer_1602020290_2b3865b844 paramSoundCloudTrackActivity, AudioItem paramAudioItem)
  {
    this.outer = paramSoundCloudTrackActivity;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Audioplayer_1602020290_2b3865b844.access$5300(this.outer);
    Audioplayer_1602020290_2b3865b844.access$5500(this.outer);
    this.outer.detailTitle = this.item.title;
    this.outer.detailArtist = "";
    this.outer.detailAlbum = "";
    this.outer.detailGenre = "";
    this.outer.detailComment = "";
    this.outer.detailLocation = this.item.location;
    Audioplayer_1602020290_2b3865b844.access$5100(this.outer);
    this.outer.detailsReady = true;
    this.outer.showDialog(2);
  }
}
