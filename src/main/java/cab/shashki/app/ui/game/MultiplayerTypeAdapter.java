/*
 * Supplies the rows of a list for choosing how to play: this device first, then Bluetooth, Wi-Fi,
 * invite and QR options only where the platform and device support them, and a privacy row once
 * any of those is present. The list is fixed when the adapter is built. getView inflates a fresh
 * row per position showing the item's icon and text, and getTypeAt maps a selected position back
 * to its OpponentType.
 */
package cab.shashki.app.ui.game;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cab.shashki.app.R;
import cab.shashki.app.ResourceIds;
import cab.shashki.app.ShashkiApp;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

public final class MultiplayerTypeAdapter extends BaseAdapter {
	private final List<Item> items;

	public enum OpponentType {
		NO_AI,
		BLUETOOTH,
		WIFI,
		FIRE,
		QR,
		PRIVACY
	}

	/**
	 * Immutable row value; equals and hashCode cover all three fields, so two items built from the
	 * same resources and type are equal.
	 */
	public static final class Item {
		private final int imageRes;
		private final OpponentType type;
		private final int textRes;

		public Item(int imageRes, int textRes, OpponentType type) {
			Intrinsics.checkNotNullParameter(type, "type");

			this.imageRes = imageRes;
			this.textRes = textRes;
			this.type = type;
		}

		public final int getImageRes() {
			return this.imageRes;
		}

		public final int getTextRes() {
			return this.textRes;
		}

		public final OpponentType getType() {
			return this.type;
		}

		@Override
		public boolean equals(Object other) {

			if (this == other) {
				return true;
			}

			if (!(other instanceof Item)) {
				return false;
			}

			Item that = (Item) other;

			if (this.imageRes != that.imageRes) {
				return false;
			}

			if (this.textRes != that.textRes) {
				return false;
			}

			return this.type == that.type;
		}

		@Override
		public int hashCode() {
			// Standard 31-multiplier combine: imageRes 1 and textRes 2 give (1*31+2)*31 = 1023
			// before the type's hash is added.
			return (((this.imageRes * 31) + this.textRes) * 31) + this.type.hashCode();
		}

		@Override
		public String toString() {
			return "Item(image=" + this.imageRes + ", text=" + this.textRes + ", type=" + this.type + ")";
		}
	}

	public MultiplayerTypeAdapter() {
		List<Item> list = new ArrayList<>();

		list.add(new Item(R.drawable.ic_smartphone, R.string.this_device, OpponentType.NO_AI));

		int sdkInt = Build.VERSION.SDK_INT;

		// Bluetooth is offered only below API 23 and only when a default adapter exists, so on API
		// 23 and above it never appears.
		if (sdkInt < Build.VERSION_CODES.M && BluetoothAdapter.getDefaultAdapter() != null) {
			list.add(new Item(R.drawable.bluetooth, R.string.menu_bluetooth, OpponentType.BLUETOOTH));
		}

		// Reads the application instance, so ShashkiApp must be initialised before this adapter is
		// constructed.
		if (ShashkiApp.Companion.getInstance().getPackageManager().hasSystemFeature("android.hardware.wifi")) {
			list.add(new Item(R.drawable.wifi, R.string.menu_wifi, OpponentType.WIFI));
		}

		if (ShashkiApp.Companion.isPlayServicesAvailable()) {
			list.add(new Item(R.drawable.ic_person_add, R.string.send_invite, OpponentType.FIRE));

			// QR scanning needs both play services and API 21 or above.
			if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
				list.add(new Item(R.drawable.ic_qr, R.string.scan_qr, OpponentType.QR));
			}
		}

		// A size above one means at least one option besides this device was added; a device with
		// none shows only the this-device row and no privacy entry.
		if (list.size() > 1) {
			list.add(new Item(R.drawable.ic_security, R.string.privacy, OpponentType.PRIVACY));
		}

		this.items = list;
	}

	@Override
	public Item getItem(int index) {
		return this.items.get(index);
	}

	public final OpponentType getTypeAt(int index) {
		// getOrNull gives null for any index outside the list, such as -1, whereas getItem throws
		// for it.
		Item item = CollectionsKt.getOrNull(this.items, index);

		if (item == null) {
			return null;
		}

		return item.getType();
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public long getItemId(int index) {
		return (long) index;
	}

	/**
	 * convertView is ignored, hence the lint suppression: each call inflates a new row, not
	 * attached to parent but given parent's layout params.
	 */
	@Override
	@SuppressLint("ViewHolder")
	public View getView(int position, View convertView, ViewGroup parent) {
		Intrinsics.checkNotNullParameter(parent, "parent");

		Context context = parent.getContext();
		Item item = this.getItem(position);
		View view = LayoutInflater.from(context).inflate(R.layout.multiplayer_type_row, parent, false);

		((ImageView) view.findViewById(R.id.image)).setImageResource(item.getImageRes());
		((TextView) view.findViewById(R.id.text)).setText(context.getString(item.getTextRes()));
		Intrinsics.checkNotNullExpressionValue(view, "from(context)\n          \u2026m.text)\n                }");

		return view;
	}
}
