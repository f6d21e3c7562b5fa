package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595568222_4adfbc6d1d$18 implements Runnable {
	final /* synthetic */ Audioplayer_1595568222_4adfbc6d1d	outer;
	final /* synthetic */ AudioItem			item;

	Audioplayer_1595568222_4adfbc6d1d$18(Audioplayer_1595568222_4adfbc6d1d outer,
			AudioItem item)
			{
			this.outer = outer;
			this.item = item;
			}

	@Override
	public final void run()
			{
			// This follows the same path as a result without details: every text field is blank,
			// then dialog 2 is shown.
			outer.removeDialog(3);
			Audioplayer_1595568222_4adfbc6d1d.access$5300(outer);
			Audioplayer_1595568222_4adfbc6d1d.access$5500(outer);
			outer.infoPath = item.path;
			outer.infoTitle = "";
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoComment = "";
			outer.infoName = item.name;
			Audioplayer_1595568222_4adfbc6d1d.access$5100(outer);
			// infoReady is set only after all fields are assigned, right before showDialog(2).
			outer.infoReady = true;
			outer.showDialog(2);
			}
	}
