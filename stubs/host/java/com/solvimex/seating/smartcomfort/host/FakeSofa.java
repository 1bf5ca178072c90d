package com.solvimex.seating.smartcomfort.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in sofa: a plain stand-in for the motorised sofa (a device, not rebuilt here), on
 * Robolectric's Bluetooth shadows. It advertises the sofa's scan record, accepts the GATT link,
 * offers the service with its notify and write characteristics and answers every frame written to
 * it with a notification computed from its own state (../shared/PROTOCOL.md). It keeps the frames
 * it received, and can be told to stop answering, to drop its link and to take links again.
 */
public class FakeSofa {
    public static final int SINGLE = 1;
    public static final int LOVESEAT = 2;
    public static final int THREE_SEAT = 3;

    public static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** One seat: its cup holder, lock and three motors (head, reclining, lumbar). */
    public static class Seat {
        public boolean cupOn;
        public int cupBrightness;
        public int cupDelay;
        public boolean locked;
        private String password;
        public final int[] motors = new int[3];
        public int[] memoryA = new int[3];
        public int[] memoryB = new int[3];
        public final boolean[] motorConnected = {true, true, true};
    }

    public final BluetoothDevice device;
    public final int type;
    public final int rssi;
    public final Seat[] seats;
    /** Coordinate byte of layout slots 0..3, 0xFF where the sofa is not in that layout. */
    public final int[] coordinates = {0xFF, 0xFF, 0xFF, 0xFF};
    public boolean lightOn;
    public int lightBrightness;
    public int lightDelay;
    /** Every frame written to the write characteristic, in order. */
    public final List<byte[]> received = Collections.synchronizedList(new ArrayList<byte[]>());

    private boolean answering = true;
    private boolean reachable = true;
    private boolean linked = false;
    private BluetoothGatt gatt;
    private final Handler main = new Handler(Looper.getMainLooper());

    public FakeSofa(BluetoothAdapter adapter, String address, String name, int type, int rssi) {
        this.type = type;
        this.rssi = rssi;
        seats = new Seat[type];
        for (int i = 0; i < type; i++) {
            seats[i] = new Seat();
        }
        // the interceptor must sit on the very object that goes into the scan result
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt newGatt) {
                if (reachable) {
                    accept(newGatt);
                }
            }
        });
    }

    /** The sofa's advertising record: the 4F 52 45 signature at bytes 9-11, its type at byte 12. */
    public static byte[] scanRecord(int typeByte) {
        return new byte[]{0x02, 0x01, 0x06, 0x0B, (byte) 0xFF, 0x34, 0x12, 0x00, 0x00,
                0x4F, 0x52, 0x45, (byte) typeByte, 0x00, 0x00};
    }

    /** Sends its advertisement to every scan running on the scanner. */
    public void advertise(BluetoothLeScanner scanner) {
        advertise(scanner, scanRecord(type));
    }

    public void advertise(BluetoothLeScanner scanner, byte[] rawRecord) {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(rawRecord), rssi,
                SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    public boolean isLinked() {
        return linked;
    }

    /** false: stops answering frames (the app's timeouts show); true: answers again. */
    public void setAnswering(boolean answering) {
        this.answering = answering;
    }

    /** false: ignores connection attempts; true: takes links again. */
    public void setReachable(boolean reachable) {
        this.reachable = reachable;
    }

    /** The sofa drops its link, as when it is switched off or goes out of range. */
    public void dropLink() {
        if (linked) {
            linked = false;
            shadowOf(gatt).notifyDisconnection(device.getAddress());
        }
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        final ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notify);

        final BluetoothGattCallback app = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                linked = newState == BluetoothProfile.STATE_CONNECTED;
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                final byte[] frame = c.getValue().clone();
                received.add(frame);
                app.onCharacteristicWrite(g, c, status);
                final byte[] answer = answer(frame);
                if (answer != null && answering) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            notifyApp(answer);
                        }
                    });
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
                app.onCharacteristicChanged(g, c, value);
            }
        });
        // the app sets its own state after connectGatt returns, so the link is reported later
        main.post(new Runnable() {
            @Override
            public void run() {
                shadowGatt.notifyConnection(device.getAddress());
            }
        });
    }

    /** A notification on the notify characteristic (the three-argument form only). */
    public void notifyApp(byte[] value) {
        if (!linked) {
            return;
        }
        BluetoothGattCharacteristic ch = gatt.getService(SERVICE).getCharacteristic(NOTIFY);
        ch.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch, value);
    }

    /** The answer to a frame from the app, or null for a frame it does not take. */
    byte[] answer(byte[] f) {
        if (f.length < 7 || (f[0] & 0xFF) != 0xA5 || (f[1] & 0xFF) != 0x5A || f.length < 7 + (f[4] & 0xFF)
                || f[2] != checksum(f)) {
            return null;
        }
        int tag = f[3] & 0xFF;
        int code = ((f[5] & 0xFF) << 8) | (f[6] & 0xFF);
        byte[] p = Arrays.copyOfRange(f, 7, 7 + (f[4] & 0xFF));
        if (tag < 1 || tag > seats.length) {
            return null;
        }
        Seat seat = seats[tag - 1];
        int[] out;
        switch (code) {
            case 0x0102:
                out = coordinates.clone();
                break;
            case 0x0103:
                coordinates[p[0]] = p[1] & 0xFF;
                out = new int[0];
                break;
            case 0x0104:
                out = new int[]{0x80 | (seat.motorConnected[0] ? 0x40 : 0) | (seat.motorConnected[1] ? 0x20 : 0)
                        | (seat.motorConnected[2] ? 0x10 : 0)};
                break;
            case 0x0105:
                seat.locked = true;
                seat.password = new String(p);
                out = new int[0];
                break;
            case 0x0106:
                if (new String(p).equals(seat.password)) {
                    seat.locked = false;
                }
                out = new int[0];
                break;
            case 0x0201: case 0x0202: case 0x0203: case 0x0204: case 0x0205: case 0x0206:
                if (!seat.locked) {
                    int motor = (code - 0x0201) / 2;
                    // odd codes move up, even ones down; a motor stops at its lowest place
                    seat.motors[motor] = Math.max(0, seat.motors[motor] + ((code & 1) == 1 ? 1 : -1));
                }
                out = new int[0];
                break;
            case 0x0210:
                if (!seat.locked) {
                    Arrays.fill(seat.motors, 0);
                }
                out = new int[0];
                break;
            case 0x0221:
            case 0x0222:
                if (!seat.locked) {
                    System.arraycopy(code == 0x0221 ? seat.memoryA : seat.memoryB, 0, seat.motors, 0, 3);
                }
                out = new int[0];
                break;
            case 0x0231:
                seat.memoryA = seat.motors.clone();
                out = new int[0];
                break;
            case 0x0232:
                seat.memoryB = seat.motors.clone();
                out = new int[0];
                break;
            case 0x0200:
            case 0x0220:
                out = new int[0];
                break;
            case 0x0301:
                out = new int[]{lightOn ? 1 : 0, lightBrightness, 0, 0, 0, lightDelay};
                break;
            case 0x0302:
            case 0x0303:
                lightOn = code == 0x0302;
                out = new int[]{lightOn ? 1 : 0};
                break;
            case 0x0305:
                lightBrightness = p[0] & 0xFF;
                out = new int[]{lightBrightness};
                break;
            case 0x0306:
                lightDelay = p[0] & 0xFF;
                out = new int[]{lightDelay};
                break;
            case 0x0501:
                out = new int[]{seat.cupOn ? 1 : 0, seat.cupBrightness, 0, 0, 0, seat.cupDelay};
                break;
            case 0x0502:
            case 0x0503:
                seat.cupOn = code == 0x0502;
                out = new int[]{seat.cupOn ? 1 : 0};
                break;
            case 0x0505:
                seat.cupBrightness = p[0] & 0xFF;
                out = new int[]{seat.cupBrightness};
                break;
            case 0x0506:
                seat.cupDelay = p[0] & 0xFF;
                out = new int[]{seat.cupDelay};
                break;
            default:
                return null;
        }
        // F: bit0 valid, bit1 lock bits follow, seat i locked at bit 7-i
        int flags = 0x03;
        for (int i = 0; i < seats.length; i++) {
            if (seats[i].locked) {
                flags |= 0x80 >> i;
            }
        }
        byte[] a = new byte[8 + out.length];
        a[0] = (byte) 0xA5;
        a[1] = 0x5A;
        a[3] = (byte) tag;
        a[4] = (byte) out.length;
        a[5] = f[5];
        a[6] = f[6];
        a[7] = (byte) flags;
        for (int i = 0; i < out.length; i++) {
            a[8 + i] = (byte) out[i];
        }
        a[2] = checksum(a);
        return a;
    }

    /** Bitwise NOT of the byte sum from the seat tag to the end. */
    public static byte checksum(byte[] frame) {
        int sum = 0;
        for (int i = 3; i < frame.length; i++) {
            sum += frame[i];
        }
        return (byte) ~sum;
    }
}
