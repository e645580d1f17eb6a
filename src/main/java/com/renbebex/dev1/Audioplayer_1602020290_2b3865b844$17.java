package com.renbebex.dev1;

/**
 * Fills the activity's detail fields for the item from the track info, then swaps dialog 3 for
 * dialog 2.
 */
final class Audioplayer_1602020290_2b3865b844$17 implements TrackInfoCallback
{
  final Audioplayer_1602020290_2b3865b844 outer;
  final AudioItem item;
  
  Audioplayer_1602020290_2b3865b844$17(Audioplayer_1602020290_2b3865b844 paramSoundCloudTrackActivity, AudioItem paramAudioItem)
  {
    this.outer = paramSoundCloudTrackActivity;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.outer.removeDialog(3);
    Audioplayer_1602020290_2b3865b844.access$5300(this.outer);
    this.outer.detailTitle = this.item.title;
    // Without track info, artist, album and genre become empty strings rather than null.
    if (paramTrackInfo != null)
    {
      this.outer.detailArtist = paramTrackInfo.artist;
      this.outer.detailAlbum = paramTrackInfo.album;
      this.outer.detailGenre = paramTrackInfo.genre;
    }
    else
    {
      this.outer.detailArtist = "";
      this.outer.detailAlbum = "";
      this.outer.detailGenre = "";
    }
    this.outer.detailComment = "";
    this.outer.detailLocation = this.item.location;
    Audioplayer_1602020290_2b3865b844.access$5100(this.outer);
    // detailsReady becomes true only after every detail field has been assigned.
    this.outer.detailsReady = true;
    Audioplayer_1602020290_2b3865b844.access$5500(this.outer);
    this.outer.showDialog(2);
  }
}
