/*
 * Supplies list rows for bonded devices, each showing the device's address, its name and an icon
 * chosen from its major device class. The adapter keeps the caller's list itself, not a copy, and
 * reads it on every call. Each call to getView inflates a new row, fills in the text, then picks
 * the icon through setClassIcon.
 */
package com.ralsatra.btspp;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class RogPairedDevicesAdapter extends BaseAdapter {
        Context mContext = null;
        LayoutInflater mLayoutInflater = null;
        ArrayList<BluetoothDevice> mDevices;


    public RogPairedDevicesAdapter(Context context, ArrayList<BluetoothDevice> devices){
        mContext = context;
        mDevices = devices;
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return mDevices.size();
    }

    @Override
    public Object getItem(int position) {
        return mDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id stays tied to a device only while the list
        // order does not change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so every call inflates a new row.
        View view = mLayoutInflater.inflate(R.layout.blutooth_devices_list, null);
            ImageView iconView = view.findViewById(R.id.iv_device_class);
            TextView addrView = view.findViewById(R.id.tv_paried_dev_addr);
            TextView nameView = view.findViewById(R.id.tv_paried_dev_name);

            // Sets a generic icon first; setClassIcon below always replaces it.
            iconView.setImageResource(R.drawable.ic_bluetooth_scan);
            addrView.setText(mDevices.get(position).getAddress());
            nameView.setText(mDevices.get(position).getName());
            Log.e("Paired Device", String.valueOf(mDevices.get(position).getBluetoothClass().getMajorDeviceClass()));
            setClassIcon(iconView, mDevices.get(position).getBluetoothClass().getMajorDeviceClass());
        return view;
    }

    /**
     * Maps a major class to its icon. Any class not listed, such as uncategorized, gets the plain
     * Bluetooth icon.
     */
    private void setClassIcon(ImageView iconView, int majorClass){
        switch(majorClass){
            case BluetoothClass.Device.Major.COMPUTER:
                iconView.setImageResource(R.drawable.ic_laptop);
                break;
            case BluetoothClass.Device.Major.PHONE:
                iconView.setImageResource(R.drawable.ic_phone);
                break;
            case BluetoothClass.Device.Major.NETWORKING:
                iconView.setImageResource(R.drawable.ic_network);
                break;
            case BluetoothClass.Device.Major.AUDIO_VIDEO:
                iconView.setImageResource(R.drawable.ic_headset);
                break;
            case BluetoothClass.Device.Major.PERIPHERAL:
                iconView.setImageResource(R.drawable.ic_periperal);
                break;
            case BluetoothClass.Device.Major.IMAGING:
                iconView.setImageResource(R.drawable.ic_imaging);
                break;
            case BluetoothClass.Device.Major.WEARABLE:
                iconView.setImageResource(R.drawable.ic_wearable);
                break;
            case BluetoothClass.Device.Major.TOY:
                iconView.setImageResource(R.drawable.ic_toy);
                break;
            case BluetoothClass.Device.Major.HEALTH:
                iconView.setImageResource(R.drawable.ic_health);
                break;
            default:
                iconView.setImageResource(R.drawable.ic_bluetooth);
                break;
        }
    }

}
