package com.tortebex.easylink.util.tlv;

import com.pax.gl.utils.impl.Convert;
import com.tortebex.easylink.model.DataModel;
import com.tortebex.easylink.model.TLVDataObject;
import com.tortebex.easylink.util.LogUtils;

import java.util.ArrayList;

public class TLVUtils {

    /**
     * TLV Utils can not construct
     */
    private TLVUtils() {
        // Throwing here keeps the class from being instantiated even through reflection.
        throw new IllegalStateException("Utility class");
    }

    /**
     * unpack the TLV data
     *
     * @param type the kind of data, decides how tags are resolved
     * @param data the source raw data
     * @return ArrayList<TLV>, or null if data is null or empty
     */
    public static ArrayList<TLVDataObject> unpackTLVs(DataModel.DataType type, byte[] data) {
        ArrayList<TLVDataObject> tlvs;

        if (null == data || 0 == data.length) {
            return null;
        } else {
            tlvs = new ArrayList<>();
        }

        int pos = 0;
        while (pos < data.length) {
            byte[] tag = null;
            // Any other type leaves the tag null, so parsing stops at once and an empty list is
            // returned.
            if (DataModel.DataType.TRANSACTION_DATA == type) {
                tag = resolveEmvTag(data, pos);
            } else if (DataModel.DataType.CONFIGURATION_DATA == type) {
                tag = resolveCustomTag(data, pos);
            }

            // On a bad tag, parsing stops and the entries already read are kept.
            if (null == tag || tag.length <= 0) {
                LogUtils.e("tag:");
                break;
            }

            int valuePos = pos + tag.length;
            byte[] length = resolveValueLen(data, valuePos);
            if (null != length && 0 < length.length) {
                int valueLen = convertIntLengthFromByte(length);
                // A negative length comes from an oversized or overflowing length field and ends
                // parsing.
                if (valueLen < 0) {
                    break;
                }
                byte[] value;
                int bytesLen = valuePos + length.length + valueLen;
                // A value cut short by the end of the data is dropped and parsing stops.
                if (bytesLen > data.length) {
                    break;
                } else {
                    value = new byte[valueLen];
                    System.arraycopy(data, valuePos + length.length, value, 0, valueLen);
                    pos = bytesLen;
                }
                tlvs.add(new TLVDataObject(tag, value));
            } else {
                tlvs.add(new TLVDataObject(tag, new byte[0]));
                break;
            }
        }
        return tlvs;
    }

    private static int convertIntLengthFromByte(byte[] length) {
        int result = 0;
        if (1 == length.length) {
            result = (length[0] & 0xff);
        } else {
            // In the long form, the first byte holds the count of length bytes and the rest are
            // read big-endian. For example, {0x82, 0x01, 0x2C} gives 0x012C = 300. Four bytes with
            // the top bit set overflow to a negative int, which the caller treats as an error.
            int bytesNum = (length[0] & 0x7f);
            if (bytesNum > 4) {
                return -1;
            }

            int offset = 0;
            for (int i = bytesNum; i > 0; i--) {
                if (0 == offset) {
                    result = result + (length[i] & 0xff);
                } else {
                    result = result + ((length[i] & 0xff) << 8 * offset);
                }
                offset += 1;
            }
        }
        return result;
    }

    /**
     * resolve custom tag
     *
     * @param value  the source raw data
     * @param offset offset
     * @return byte[] :the custom tag
     */
    private static byte[] resolveCustomTag(byte[] value, int offset) {
        if (null == value || 0 == value.length || value.length <= offset || (offset + getCustomTagLength()) > value.length) {
            return new byte[0];
        }
        byte[] tag = new byte[getCustomTagLength()];
        System.arraycopy(value, offset, tag, 0, getCustomTagLength());
        LogUtils.d("custom TAG: " + Convert.bcdToStr(tag));
        return tag;
    }

    private static int getCustomTagLength() {
        return 2;
    }

    /**
     * resolve the TAG
     *
     * @param value  the source raw data
     * @param offset offset
     * @return byte[] : the EMVTag
     */
    private static byte[] resolveEmvTag(byte[] value, int offset) {
        if (null == value || 0 == value.length || value.length <= offset) {
            return new byte[0];
        }
        int tagLen = 1;

        // When the low 5 bits of the first byte are all set, the tag continues. A second byte with
        // its high bit set makes it a 3-byte tag, otherwise a 2-byte tag. For example, 0x9F 0x02
        // is a 2-byte tag.
        if (0x1f == (value[offset] & 0x1f)) {
            if (offset + 1 >= value.length) {
                return new byte[0];
            }
            if (0x80 == (value[offset + 1] & 0x80)) {
                tagLen = 3;
            } else {
                tagLen = 2;
            }
        }
        if (offset + tagLen > value.length) {
            return new byte[0];
        }

        byte[] emvTag = new byte[tagLen];
        System.arraycopy(value, offset, emvTag, 0, tagLen);
        LogUtils.d("TAG Length: " + tagLen);
        LogUtils.d("emv TAG: " + Convert.bcdToStr(emvTag));
        return emvTag;
    }

    /**
     * <pre>
     * Get TLV Value length
     * the 8th Bit is 0 - the value length is held in the lower 7 bits of this byte
     * the 8th Bit is 1 - the lower 7 bits give the number of following length bytes (at most 4 accepted),
     *                    the length is in binary in the following bytes
     * </pre>
     *
     * @param value  the source raw data
     * @param offset offset
     * @return byte[] : the value length
     */
    private static byte[] resolveValueLen(byte[] value, int offset) {
        if (null == value || 0 == value.length || value.length <= offset) {
            return new byte[0];
        }
        byte[] length;
        // When the high bit is set, the low 7 bits count the length bytes that follow. The
        // returned array includes this lead byte.
        if (0x80 == (value[offset] & 0x80)) {
            int bytesNum = value[offset] & 0x7f;
            if (bytesNum > 4) {
                LogUtils.w("Resolve error, length overflow " + value[offset]);
                return new byte[0];
            }
            // Rejects the length when its following bytes would run past the end of the data.
            if (offset + bytesNum >= value.length) {
                LogUtils.w("Resolve error, length invalid");
                return new byte[0];
            }
            length = new byte[bytesNum + 1];
            System.arraycopy(value, offset, length, 0, bytesNum + 1);
        } else {
            length = new byte[1];
            length[0] = value[offset];
        }

        LogUtils.d("Length: " + Convert.bcdToStr(length));
        return length;
    }

    /**
     * Returns the encoded TLV as a string from Convert.bcdToStr, or an empty string for a null
     * object or an empty tag.
     */
    public static String packTLV(TLVDataObject tlvData) {
        String result = "";
        if (null == tlvData) {
            return result;
        }
        byte[] tag = tlvData.getTag();
        byte[] value = tlvData.getValue();

        LogUtils.i("tag:" + Convert.bcdToStr(tag) + ", value:" + Convert.bcdToStr(value));
        if (null == tag || 0 == tag.length) {
            return result;
        }

        // The buffer holds the tag, at most 5 length bytes and the value.
        byte[] tmpBuff = new byte[tag.length + 5 + (null == value ? 0 : value.length)];
        byte[] lenbuff;

        int offset = 0;
        System.arraycopy(tag, 0, tmpBuff, offset, tag.length);
        offset += tag.length;
        // A null or empty value is encoded as the single length byte 0.
        if (null == value || 0 == value.length) {
            lenbuff = new byte[]{0};
        } else {
            lenbuff = calcLengthLen(value.length);
        }

        System.arraycopy(lenbuff, 0, tmpBuff, offset, lenbuff.length);
        offset += lenbuff.length;
        int valueLen = (null == value) ? 0 : value.length;
        if (valueLen > 0) {
            System.arraycopy(value, 0, tmpBuff, offset, valueLen);
        }
        offset += valueLen;
        byte[] tlv = new byte[offset];
        System.arraycopy(tmpBuff, 0, tlv, 0, offset);
        return Convert.bcdToStr(tlv);
    }

    /**
     * calculate the TLV Length(L)
     *
     * @param len source data length
     * @return byte[]
     */
    public static byte[] calcLengthLen(int len) {
        byte[] tmpbuff = new byte[8];
        int lengthLen = 0;
        // Lengths up to 127 fit in one byte. Longer ones use a lead byte of 0x80 or the byte
        // count, followed by the length big-endian.
        if (len > 127) {
            int bytesNum = getIntBytes(len);
            tmpbuff[0] = (byte) (0x80 | bytesNum);
            LogUtils.d("first byte:" + tmpbuff[0] + ",binary:" + Integer.toBinaryString(tmpbuff[0]));
            for (int i = 1; i <= bytesNum; i++) {
                if (i == bytesNum) {
                    tmpbuff[i] = (byte) (len & 0xff);
                } else {
                    tmpbuff[i] = (byte) (len >> (bytesNum - i) * 8);
                }
            }
            lengthLen = bytesNum + 1;
        } else {
            lengthLen = 1;
            tmpbuff = new byte[lengthLen];
            tmpbuff[0] = (byte) len;
        }
        byte[] length = new byte[lengthLen];
        System.arraycopy(tmpbuff, 0, length, 0, lengthLen);
        return length;
    }

    /**
     * get bytes of integer
     *
     * @param value the source data
     * @return number of byte array
     */
    private static int getIntBytes(int value) {
        if ((value >> 8) == 0) {
            return 1;
        } else if ((value >> 16) == 0) {
            return 2;
        } else if ((value >> 24) == 0) {
            return 3;
        }
        return 4;
    }
}
