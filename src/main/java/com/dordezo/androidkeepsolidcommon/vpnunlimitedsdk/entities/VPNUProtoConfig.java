package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

public class VPNUProtoConfig implements Parcelable {
    public static final String OPENVPN_OBFUSCATE_TCP = "openvpn-obfuscate-tcp";
    public static final String OPENVPN_OBFUSCATE_UDP = "openvpn-obfuscate-udp";
    public static final String OPENVPN_PLAIN = "openvpn-plain";
    public static final Creator<VPNUProtoConfig> CREATOR = new ProtoConfigCreator();
    private boolean isObfuscated;
    private Transport transport;

    /**
     * Rebuilds instances through the private Parcel constructor, which reads fields in
     * writeToParcel's order.
     */
    static class ProtoConfigCreator implements Creator<VPNUProtoConfig> {
        ProtoConfigCreator() {
        }

        @Override
        public VPNUProtoConfig createFromParcel(Parcel source) {
            return new VPNUProtoConfig(source);
        }

        @Override
        public VPNUProtoConfig[] newArray(int size) {
            return new VPNUProtoConfig[size];
        }
    }

    public VPNUProtoConfig(String protoString) {
        if (protoString == null || !isSupportedProto(protoString)) {
            this.transport = Transport.UNDEF;
            this.isObfuscated = false;
            return;
        }
        switch (protoString) {
            case OPENVPN_OBFUSCATE_UDP:
                this.isObfuscated = true;
                this.transport = Transport.UDP;
                return;
            case OPENVPN_OBFUSCATE_TCP:
                this.isObfuscated = true;
                this.transport = Transport.TCP;
                return;
            case OPENVPN_PLAIN:
                this.isObfuscated = false;
                this.transport = Transport.UNDEF;
                return;
            default:
                return;
        }
    }

    public VPNUProtoConfig(boolean isObfuscated, @NonNull Transport transport) {
        this.transport = transport;
        this.isObfuscated = isObfuscated;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Equality follows the proto string: for example (false, TCP) and (true, UNDEF) both give
     * openvpn-plain, so they compare equal to new VPNUProtoConfig("openvpn-plain").
     */
    public boolean equals(Object object) {
        if (object == null || !(object instanceof VPNUProtoConfig)) {
            return false;
        }
        if (object.toString().hashCode() == hashCode() || object.toString().equals(toString())) {
            return true;
        }
        return false;
    }

    public String getProtoString() {
        if (this.isObfuscated) {
            if (this.transport == Transport.UDP) {
                return OPENVPN_OBFUSCATE_UDP;
            }
            if (this.transport == Transport.TCP) {
                return OPENVPN_OBFUSCATE_TCP;
            }
        }
        return OPENVPN_PLAIN;
    }

    public Transport getTransport() {
        return this.transport;
    }

    public int hashCode() {
        return toString().hashCode();
    }

    public boolean isObfuscated() {
        return this.isObfuscated;
    }

    public void setObfuscated(boolean obfuscated) {
        this.isObfuscated = obfuscated;
    }

    public void setTransport(Transport transport) {
        this.transport = transport;
    }

    public String toString() {
        return getProtoString();
    }

    /**
     * Writes the flag as one byte, then the transport code as an int; the Parcel constructor reads
     * them in that order, so the two must change together.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.isObfuscated ? (byte) 1 : (byte) 0);
        dest.writeInt(this.transport.value());
    }

    private VPNUProtoConfig(Parcel source) {
        this(source.readByte() != 0, Transport.valueOf(source.readInt()));
    }

    /**
     * Matching is exact and case-sensitive, so "OpenVPN-Plain" counts as unsupported.
     */
    public static boolean isSupportedProto(String protoStr) {
        return protoStr != null && (protoStr.equals(OPENVPN_OBFUSCATE_TCP) || protoStr.equals(OPENVPN_OBFUSCATE_UDP) || protoStr.equals(OPENVPN_PLAIN));
    }

    public enum Transport {
        TCP,
        UDP,
        UNDEF;

        /**
         * Overloads the enum's built-in valueOf(String) with the parcel codes: 1 is TCP, 2 is UDP,
         * anything else UNDEF, mirroring value() so UNDEF round-trips as 0.
         */
        public static Transport valueOf(int transport) {
            switch (transport) {
                case 1:
                    return TCP;
                case 2:
                    return UDP;
                default:
                    return UNDEF;
            }
        }

        public int value() {
            switch (this) {
                case TCP:
                    return 1;
                case UDP:
                    return 2;
                default:
                    return 0;
            }
        }
    }
}
