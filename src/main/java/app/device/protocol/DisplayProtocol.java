/*
 * Translates between controller-side calls and the byte packets of a display and control-surface
 * protocol. The build methods write outgoing packets (levels, key lamps, rotary values, bit lamps,
 * text lines and clears) into small reused arrays and return them as byte[][], while
 * onPacketReceived decodes incoming packets by the high nibble of their status byte and forwards
 * results to device callbacks. codeTable links a wire code to a category and a value;
 * findCodeEntry searches it forwards and findCodeIndex in reverse. Blink counters, busyFlag, the
 * line buffers and the digit buffer are shared between packet handling, the build methods and
 * DelayHandler, whose delayed messages decay the counters and clear busyFlag.
 */
package app.device.protocol;

import android.os.Handler;
import android.os.Message;

import java.nio.Buffer;
import java.nio.CharBuffer;

/**
 * 显示屏协议
 */

class DisplayProtocol extends BaseProtocol {
    /**
     * Five header bytes copied to the front of every text and clear packet; unlike the init
     * packets, its byte 4 is never rewritten by the constructor or resetDisplay.
     */
    private byte[] packetPrefix = new byte[]{(byte) 0xf0, 0x00, 0x00, 0x66, 0x00};
    /**
     * One three-byte packet reused by every buildLevelPacket call, so a caller must send or copy
     * the result before the next call overwrites it.
     */
    private byte[][] levelBuffer = new byte[1][3];//电平
    /**
     * Shared by buildCommandPacket, buildNavigationPacket, buildPagePacket and buildVpotPacket, so
     * a packet returned by one is overwritten by the next call to any of them.
     */
    private byte[][] indicatorBuffer = new byte[1][3];//指示灯/字符值
    /**
     * Written only by buildTransportPacket, so transport packets do not overwrite indicatorBuffer.
     */
    private byte[][] subBuffer = new byte[1][3];//辅助值
    /**
     * Layout: seven header bytes, 56 text bytes at indexes 7 to 62, and the 0xF7 terminator at
     * index 63; shared by buildTextPacket and buildClearPacket.
     */
    private byte[][] textBuffer = new byte[1][64];//文本缓存
    /**
     * Set when a command 310 to 313 is released; while set (and timerEnabled is true), 0xD0
     * packets are ignored until DelayHandler clears it on message 0x40.
     */
    private boolean busyFlag;//忙标识
    /**
     * Milliseconds between decay steps of blinkCounters; lowered to 300 when the constructor's
     * type or resetDisplay's mode is 0.
     */
    private int repeatDelay = 180;//重复间隔
    /**
     * Gates the scheduling of both delayed messages and whether busyFlag blocks 0xD0 packets.
     */
    private boolean timerEnabled = true;//计时开关
    /**
     * Each buffer holds 56 characters and is indexed as line * 2 + screen, so two buffers cover
     * one line on two screens and eight cover four lines.
     */
    private CharBuffer[] lineBuffers;//行缓存
    /**
     * Thirteen characters; positions 3, 6 and 9 hold '.', and the rest are digits placed through
     * digitOrder and passed whole to fireTextReceived.
     */
    private CharBuffer digitBuffer = CharBuffer.allocate(13);//数字缓存
    /**
     * Last text built from segmentNames; in hostMode 7 it suppresses updates whose first two
     * characters are unchanged.
     */
    private String lastText = "";
    /**
     * Slot 0 is filled by controller sub-code 11 and slot 1 by sub-code 10; non-null slots are
     * joined in slot order.
     */
    private String[] segmentNames = new String[2];
    /**
     * One value per channel 0 to 7 from 0xD0 packets, kept in the range 0 to 13 and decremented by
     * DelayHandler.
     */
    private int[] blinkCounters = new int[8];//信号灯
    /**
     * Time of the last repeated 0/0 key packet, used for the 5000 ms window that decides whether
     * repeatCount grows or restarts.
     */
    private long lastTickTime;//上次按键时间
    /**
     * Together with lastParam, only updated by category 0 keys; an incoming key equal to both is
     * treated as a repeat and not dispatched.
     */
    private byte lastCode;//上次按键码
    private byte lastParam;//上次按键值
    /**
     * Counts repeats of the 0/0 key inside the five-second window; reset to 0 by any key packet
     * that differs from the last one.
     */
    private int repeatCount;//重复次数
    private DelayHandler timerHandler;
    /**
     * Set by extended sub-command 0x21 (true when its data byte is 0) and passed along with every
     * 0x20 toggle.
     */
    private boolean invertFlag;
    /**
     * Last status byte that had its high bit set, reused by running-status packets that omit it.
     */
    private int lastHeader;

    //显示屏
    DisplayProtocol(DeviceController controller, int layout, int type, int mode) {
        // variant comes from BaseProtocol; the packet arrays declared further down are already
        // filled here because field initialisers run as soon as super returns.
        super(controller, layout, type, mode);

        //初始化信号灯字符
        if (type == 2) {
            segmentNames[0] = "C";
        }

        //初始化数字
        for (int i = 0; i < 0x000D; i++) {
            if (i != 0x0003 && i != 0x0006 && i != 0x0009) {
                digitBuffer.put(i, '0');
            } else {
                digitBuffer.put(i, '.');
            }
        }

        //动态更新初始协议
        if (variant != 0x18) {
            // Byte 4 of each reply and init packet carries the variant, except for variant 0x18,
            // which keeps the literal value.
            initPacket[4] = (byte) variant;
            modePacket[4] = (byte) variant;
            versionPacket[4] = (byte) variant;
            versionZeroPacket[4] = (byte) variant;
            configPacket[4] = (byte) variant;
        }

        //初始化文本行
        int limit = 2;
        if (variant == 23) limit = 8;
        lineBuffers = new CharBuffer[limit];
        for (int i = 0, j = lineBuffers.length; i < j; i++) {
            lineBuffers[i] = CharBuffer.allocate(56);
        }

        // A Handler built with no Looper binds to the calling thread's Looper, so its messages run
        // on the thread that constructs this protocol.
        timerHandler = new DelayHandler();

        if (type == 0) {
            // Type 0 slows the blink decay from 180 to 300 ms per step.
            repeatDelay = 300;
        }

        // Starts the repeat window from construction, so the first 0/0 repeat within five seconds
        // already counts.
        lastTickTime = System.currentTimeMillis();
    }

    //{码, 类别, 值}
    private static final int[][] codeTable = new int[][]{
            new int[]{0x0000, 0x0000, 1},
            new int[]{0x0001, 0x0000, 1},
            new int[]{0x0002, 0x0000, 1},
            new int[]{0x0003, 0x0000, 1},
            new int[]{0x0004, 0x0000, 1},
            new int[]{0x0005, 0x0000, 1},
            new int[]{0x0006, 0x0000, 1},
            new int[]{0x0007, 0x0000, 1},

            new int[]{0x0008, 0x0000, 2},
            new int[]{0x0009, 0x0000, 2},
            new int[]{0x000A, 0x0000, 2},
            new int[]{0x000B, 0x0000, 2},
            new int[]{0x000C, 0x0000, 2},
            new int[]{0x000D, 0x0000, 2},
            new int[]{0x000E, 0x0000, 2},

            new int[]{0x000F, 0x0000, 2},

            new int[]{0x0010, 0x0000, 4},
            new int[]{0x0011, 0x0000, 4},
            new int[]{0x0012, 0x0000, 4},
            new int[]{0x0013, 0x0000, 4},
            new int[]{0x0014, 0x0000, 4},
            new int[]{0x0015, 0x0000, 4},
            new int[]{0x0016, 0x0000, 4},
            new int[]{0x0017, 0x0000, 4},

            new int[]{0x0018, 0x0000, 8},
            new int[]{0x0019, 0x0000, 8},
            new int[]{0x001A, 0x0000, 8},
            new int[]{0x001B, 0x0000, 8},
            new int[]{0x001C, 0x0000, 8},
            new int[]{0x001D, 0x0000, 8},
            new int[]{0x001E, 0x0000, 8},
            new int[]{0x001F, 0x0000, 8},

            new int[]{0x0020, 0x0000, 0x0010},
            new int[]{0x0021, 0x0000, 0x0010},
            new int[]{0x0022, 0x0000, 0x0010},
            new int[]{0x0023, 0x0000, 0x0010},
            new int[]{0x0024, 0x0000, 0x0010},
            new int[]{0x0025, 0x0000, 0x0010},
            new int[]{0x0026, 0x0000, 0x0010},
            new int[]{0x0027, 0x0000, 0x0010},

            new int[]{0x0028, 0x0002, 0x00C8},
            new int[]{0x0029, 0x0002, 0x00C9},
            new int[]{0x002A, 0x0002, 0x00CA},
            new int[]{0x002B, 0x0002, 0x00CB},
            new int[]{0x002C, 0x0002, 0x00CC},
            new int[]{0x002D, 0x0002, 0x00CD},
            new int[]{0x002E, 0x0003, 0x0136},
            new int[]{0x002F, 0x0003, 0x0137},
            new int[]{0x0030, 0x0003, 0x0138},
            new int[]{0x0031, 0x0003, 0x0139},
            new int[]{0x0032, 0x0004, 0x013D},
            new int[]{0x0033, 0x0004, 0x0190},
            new int[]{0x0034, 0x0004, 0x0191},
            new int[]{0x0035, 0x0004, 0x0192},
            new int[]{0x0036, 0x0004, 0x0193},
            new int[]{0x0037, 0x0004, 0x0194},
            new int[]{0x0038, 0x0004, 0x0195},
            new int[]{0x0039, 0x0004, 0x0196},
            new int[]{0x003A, 0x0004, 0x0197},
            new int[]{0x003B, 0x0004, 0x0198},
            new int[]{0x003C, 0x0004, 0x0199},
            new int[]{0x003D, 0x0004, 0x019A},
            new int[]{0x003E, 0x0004, 0x019B},
            new int[]{0x003F, 0x0004, 0x019C},
            new int[]{0x0040, 0x0004, 0x019D},
            new int[]{0x0041, 0x0004, 0x019E},
            new int[]{0x0042, 0x0004, 0x019F},
            new int[]{0x0043, 0x0004, 0x01A0},
            new int[]{0x0044, 0x0004, 0x01A1},
            new int[]{0x0045, 0x0004, 0x01A2},
            new int[]{0x0046, 0x0004, 0x01A3},
            new int[]{0x0047, 0x0004, 0x01A4},
            new int[]{0x0048, 0x0004, 0x01A5},
            new int[]{0x0049, 0x0004, 0x01A6},
            new int[]{0x004A, 0x0004, 0x01A7},
            new int[]{0x004B, 0x0004, 0x01A8},
            new int[]{0x004C, 0x0004, 0x01A9},
            new int[]{0x004D, 0x0004, 0x01AA},
            new int[]{0x004E, 0x0004, 0x01AB},
            new int[]{0x004F, 0x0004, 0x01AC},
            new int[]{0x0050, 0x0004, 0x01AD},
            new int[]{0x0051, 0x0004, 0x01AE},
            new int[]{0x0052, 0x0004, 0x01AF},
            new int[]{0x0053, 0x0004, 0x01B0},
            new int[]{0x0054, 0x0005, 0x01FA},
            new int[]{0x0055, 0x0005, 0x01FB},
            new int[]{0x0056, 0x0005, 0x01F9},
            new int[]{0x0057, 0x0005, 0x01FC},
            new int[]{0x0058, 0x0005, 0x01FD},
            new int[]{0x0059, 0x0005, 0x01FE},
            new int[]{0x005A, 0x0005, 0x01FF},
            new int[]{0x005B, 0x0005, 0x01F4},
            new int[]{0x005C, 0x0005, 0x01F5},
            new int[]{0x005D, 0x0005, 0x01F6},
            new int[]{0x005E, 0x0005, 0x01F7},
            new int[]{0x005F, 0x0005, 0x01F8},
            new int[]{0x0065, 0x0005, 0x0200},
            new int[]{0x0060, 0x0003, 0x012E},
            new int[]{0x0061, 0x0003, 0x012F},
            new int[]{0x0062, 0x0003, 0x012C},
            new int[]{0x0063, 0x0003, 0x012D},
            new int[]{0x0064, 0x0003, 0x0130},
            new int[]{0x0066, 0x0004, 0x01B1},
            new int[]{0x0067, 0x0004, 0x01B2},
            new int[]{0x0068, 0x0001, 0x0020},
            new int[]{0x0069, 0x0001, 0x0020},
            new int[]{0x006A, 0x0001, 0x0020},
            new int[]{0x006B, 0x0001, 0x0020},
            new int[]{0x006C, 0x0001, 0x0020},
            new int[]{0x006D, 0x0001, 0x0020},
            new int[]{0x006E, 0x0001, 0x0020},
            new int[]{0x006F, 0x0001, 0x0020},
            new int[]{0x0070, 0x0001, 0x0020},
            new int[]{0x0071, 0x0004, 0x01B3},
            new int[]{0x0072, 0x0004, 0x01B4},
            new int[]{0x0073, 0x0004, 0x01B5},
            new int[]{0x0076, 0x0004, 0x01B6}};


    /**
     * Maps digit numbers 0 to 9 from right to left onto digitBuffer positions, skipping the '.'
     * positions: number 0 goes to 12, number 3 to 8 and number 9 to 0.
     */
    private int[] digitOrder = new int[]{0x000C, 0x000B, 0x000A, 0x0008, 0x0007, 0x0005, 0x0004, 0x0002, 0x0001, 0x0000};

    /**
     * Linear search, since codeTable is not in code order (0x0065 sits between 0x005F and 0x0060);
     * an unknown code yields category -1, which matches no case in the key dispatch.
     */
    private int[] findCodeEntry(int code) {
        for (int i = 0; i < codeTable.length; i++) {
            if (codeTable[i][0] == code) return codeTable[i];
        }
        return new int[]{code, -1, -1};
    }

    /**
     * Reverse lookup by the absolute value column, returning the wire code of the first match;
     * values repeat, so findCodeIndex(1) gives 0 and findCodeIndex(0x20) gives 0x20, and a missing
     * value gives -1, which becomes 0xFF when cast to byte.
     */
    private int findCodeIndex(int code) {
        for (int i = 0; i < codeTable.length; i++) {
            if (Math.abs(codeTable[i][2]) == code) return codeTable[i][0];
        }
        return -1;
    }

    @Override
    void setMode(int data) {
        // Only stores the mode; repeatDelay and the buffers are left as they are.
        this.mode = data;
    }

    @Override
    void resetDisplay(int mode, int vendor) {
        super.resetDisplay(mode, vendor);

        // A vendor of zero or less falls back to 20, which is 0x14, the same byte 4 that the
        // packet literals start with.
        if (vendor <= 0) {
            vendor = 20;
        }

        //动态更新初始协议
        if (variant != 24) {
            // Same rule as the constructor but with the vendor in place of the variant; variant 24
            // (0x18) keeps its bytes.
            initPacket[4] = (byte) (vendor & 0xff);
            modePacket[4] = (byte) (vendor & 0xff);
            versionPacket[4] = (byte) (vendor & 0xff);
            versionZeroPacket[4] = (byte) (vendor & 0xff);
            configPacket[4] = (byte) (vendor & 0xff);
        }

        //初始化文本行
        int limit = 2;
        if (variant == 23) limit = 8;
        // Rebuilding the line buffers discards any text received before the reset.
        lineBuffers = new CharBuffer[limit];
        for (int i = 0, j = lineBuffers.length; i < j; i++) {
            lineBuffers[i] = CharBuffer.allocate(56);
        }

        // Only mode 0 changes the delay; other modes keep whatever repeatDelay already holds.
        if (mode == 0) {
            repeatDelay = 300;
        }
    }

    @Override
    byte[][] buildLevelPacket(int index, int value) {
        //电平值
        int level = Math.min(value, 1023);
        // Clamps to 10 bits and splits the level the way the 0xE0 decoder joins it: 13 gives byte
        // 1 = 0x50 (13 & 7 = 5, shifted left 4) and byte 2 = 1 (13 >> 3), and decoding (1 << 3) |
        // (0x50 >> 4) returns 13; index must be 0 to 15 to keep 0xE0 in the high nibble.
        levelBuffer[0][0] = (byte) (0xE0 | (index & 0xFF));
        levelBuffer[0][1] = (byte) ((level & 0x7) << 4);//低3位
        levelBuffer[0][2] = (byte) ((level & 0x3FF) >> 3);//高7位
        return levelBuffer;
    }

    @Override
    boolean isSegmentOn(int code) {
        // Turns the value back into its wire code and reads channelOn there; an unknown value
        // (index -1) or a code past the array throws, and the catch reports false.
        try {
            return channelOn[findCodeIndex(code)];
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    byte[][] buildCommandPacket(int code, int value) {

        // Codes 427 and 512 and those from 300 to 313 build a key packet from the reverse lookup
        // with 127 for on and 0 for off; every other code is delegated to buildNavigationPacket.
        switch (code) {

            case 427:
                indicatorBuffer[0][0] = (byte) (0x80 | 0x10);
                indicatorBuffer[0][1] = (byte) (findCodeIndex(427));
                indicatorBuffer[0][2] = (byte) (value > 0 ? 127 : 0);
                break;

            case 512:
                indicatorBuffer[0][0] = (byte) (0x90);
                indicatorBuffer[0][1] = (byte) (findCodeIndex(code));
                indicatorBuffer[0][2] = (byte) (value > 0 ? 127 : 0);
                return indicatorBuffer;

            case 310:
            case 311:
            case 312:
            case 313:
                // Only a release (value 0) of 310 to 313 clears the counters, sets busyFlag and
                // starts the 70 ms busy window; there is no break, so these codes fall through and
                // build the same key packet as 300 to 304.
                if (value == 0) {
                    busyFlag = true;
                    for (int i = 0; i < blinkCounters.length; i++) {
                        blinkCounters[i] = 0;
                    }
                    if (timerEnabled) {
                        Message msg = Message.obtain();
                        msg.what = 0x40;
                        // Until DelayHandler receives 0x40, incoming 0xD0 packets are dropped, so
                        // values arriving right after the command do not refill the just-cleared
                        // counters.
                        timerHandler.sendMessageDelayed(msg, 70);
                    }
                }

            case 300:
            case 301:
            case 302:
            case 303:
            case 304:
                indicatorBuffer[0][0] = (byte) (0x90);
                indicatorBuffer[0][1] = (byte) findCodeIndex(code);
                indicatorBuffer[0][2] = (byte) (value > 0 ? 127 : 0);
                return indicatorBuffer;

            default:
                return buildNavigationPacket(code, value);
        }

        return indicatorBuffer;
    }

    @Override
    void onPacketReceived(byte[] data) {
        try {
            // Everything runs inside the try, so an index error from a short packet is printed and
            // handed to logger.logFailure instead of reaching the caller.
            if (data == null || data.length == 0) return;

            int offset = 0x0000;
            // A first byte without the high bit is a running-status packet: the status byte was
            // left out, so the last status byte is reused and offset becomes -1, which makes
            // data[offset + 1] point at data[0]. A packet of two zero bytes is dropped before that
            // happens.
            int type = data[0] & 0xF0;
            if ((type & 0x80) == 0) {//运行状态，沿用上次的状态字节
                if (data.length == 2 && data[0] == 0x00 && data[1] == 0x00) return;
                type = lastHeader & 0xF0;
                offset = -1;//起始偏移
            } else {
                // Keeps the full status byte so later running-status packets can recover both the
                // type and the channel in its low nibble.
                lastHeader = data[0] & 0xFF;
            }

            // Type 0x80 is dropped before both the switch and the digit handling that follows it.
            if (type == 0x80) return;

            switch (type) {
                case 0xF0://扩展命令
                    if (data.length >= 5 + offset) {
                        // Bytes 1 to 3 must be 00 00 66, the same header that packetPrefix sends.
                        if (data[offset + 1] == 0x00 && data[offset + 2] == 0x00 && (data[offset + 3] & 0xFF) == 0x66) {

                            if (data[offset + 5] == 0x12 || (data[offset + 5] >= 0x30 && data[offset + 5] <= 0x33)) {//显示文本内容
                                int start = data[offset + 6] & 0xFF;//起始地址
                                int line = data[offset + 5] >= 0x30 && data[offset + 5] <= 0x33 ? data[offset + 5] & 0xF : 0;//第几行
                                int screen = start > 55 ? 1 : 0;//第几屏
                                int index = start - (start > 55 ? 56 : 0);//屏内位置

                                CharBuffer lineBuffer = lineBuffers[line * 2 + screen];
                                ((Buffer) lineBuffer).position(index);
                                // Copies from data[7] up to the byte before the last one, capped
                                // by 63 - index; bytes 0, 32 and 63 are written as spaces.
                                for (int i = 7; i < Math.min(63 - index, data.length - 1); i++) {
                                    lineBuffer.put(((data[i] & 0xff) == 0 || (data[i] & 0xff) == 32 || (data[i] & 0xff) == 63) ? ' ' : (char) data[i]);
                                }
                                ((Buffer) lineBuffer).position(0);
                                // With the position reset to 0, toString returns the whole
                                // 56-character buffer, which is reported along with the buffer
                                // number and the start index.
                                device.fireTextSent(line * 2 + screen, index, lineBuffer.toString());

                                //超出第一屏的部分写入第二屏
                                if (start < 56) {
                                    // textLength excludes the seven header bytes and the trailing
                                    // byte; with start 50 and 10 text bytes, 10 > 6, so the last 4
                                    // bytes go to position 0 of the same line's second-screen
                                    // buffer.
                                    int textLength = data.length - 7 - 1;
                                    if (textLength > (56 - start)) {
                                        CharBuffer nextBuffer = lineBuffers[line * 2 + 1];
                                        ((Buffer) nextBuffer).position(0);
                                        for (int i = 7 + (56 - start); i < data.length - 1; i++) {
                                            nextBuffer.put(((data[i] & 0xff) == 0 || (data[i] & 0xff) == 63) ? ' ' : (char) data[i]);
                                        }
                                        ((Buffer) nextBuffer).position(0);
                                        device.fireTextSent(line * 2 + 1, index, nextBuffer.toString());
                                    }
                                }
                            } else if ((data[offset + 5] & 0xFF) == 0x10) {//状态返回
                                builder.setLength(0);
                                // Walks from the second-to-last byte down to index 6, so
                                // characters come out in reverse packet order; a byte above 0x3F
                                // loses 0x40 (this changes the caller's array) and gets a '.'
                                // after its character.
                                for (int i = data.length - 2; i > 0x0005; i--) {
                                    int flag = 0;
                                    if ((data[i + offset] & 0xff) > 0x3f) {
                                        data[i + offset] -= 0x40;
                                        flag = 1;
                                    }
                                    builder.append(stringTable[(data[i + offset] & 0xff) >> 4][data[i + offset] & 0xf]);
                                    if (flag == 1) builder.append(".");//小数点
                                }
                            } else if ((data[offset + 5] & 0xff) == 0x20) {
                                // Only toggle numbers 0 to 7 are forwarded, together with the
                                // current invertFlag and the next byte.
                                if ((data[offset + 6] & 0xff) >= 0x00 && (data[offset + 6] & 0xff) <= 0x07) {
                                    device.fireToggle(data[offset + 6], invertFlag, data[offset + 7]);
                                }
                            } else if ((data[offset + 5] & 0xff) == 0x21) {
                                invertFlag = (data[offset + 6] & 0xff) == 0 ? true : false;
                            } else if ((data[offset + 4] & 0xFF) >= 0x10 && (data[offset + 4] & 0xFF) <= 0x17) {//指定设备

                                // Device-addressed commands: byte 4 between 0x10 and 0x17 must
                                // equal variant, so a variant outside that range never reaches
                                // this switch.
                                if (data.length < 6) return;

                                if ((data[offset + 4] & 0xff) != variant) return;

                                switch (data[offset + 5] & 0xFF) {
                                    case 0x00:
                                        // Sub-commands 0x00 and 0x02 are passed to the host as
                                        // queries 1 and 3, and their return value is ignored.
                                        device.handleHostQuery(1);
                                        break;

                                    case 0x02:
                                        device.handleHostQuery(3);
                                        break;

                                    case 0x04:
                                        break;

                                    case 0x13:
                                        // A version request is answered with versionPacket, whose
                                        // byte 4 carries the variant or vendor set earlier.
                                        device.writeBytes(this.versionPacket);
                                        break;

                                    case 0x1A:
                                        // configPacket is sent only when byte 6 is 0 and the host
                                        // does not handle query 16 itself.
                                        if ((data[offset + 6] & 0xFF) == 0 && !device.handleHostQuery(16)) {
                                            device.writeBytes(this.configPacket);
                                        }
                                        break;

                                    case 0x20:

                                        int heartParam1 = (data[offset + 6] & 0xFF) & 0x4;
                                        int heartParam2 = (data[offset + 6] & 0xFF) & 0x2;
                                        int heartParam3 = (data[offset + 6] & 0xFF) & 0x1;
                                        break;

                                    case 0x21:

                                        int resetParam = data[offset + 6] & 0xFF;
                                        break;

                                    case 0x0A:

                                        if (variant > 17 && hostMode != 2) {

                                            int lightSensitivityValue = (data[offset + 6] & 0xFF);

                                        } else {
                                            int lightValue = (data[offset + 6] & 0xFF);
                                        }
                                        break;

                                    case 0x0B:

                                        int batteryCapacityParam1 = data[offset + 6] & 0xFF;

                                        break;

                                    case 0x0C:

                                        int batteryValue = (data[offset + 6] & 0xFF);

                                        break;

                                    case 0x0D:

                                        int byteOne = data[offset + 6] & 0xFF;
                                        int byteTwo = data[offset + 7] & 0xFF;

                                        // In sub-commands 0x0D and 0x0E, a byte 6 of 8 raises
                                        // event 255 with value 1.
                                        if (data[offset + 6] == 8) {
                                            device.fireEvent(255, 1);
                                        }
                                        break;

                                    case 0x0E:
                                        if (data[offset + 6] == 8) {
                                            device.fireEvent(255, 1);
                                        }
                                        break;

                                    case 0x61:
                                        // Zeroes levels 0 to 8, the same channel range that the
                                        // 0xE0 decoder accepts.
                                        for (int i = 0; i < 9; i++) {
                                            device.fireLevelChanged(i, 0);
                                        }
                                        break;

                                    case 0x63:
                                        device.resetState();
                                        break;

                                    default:
                                        break;
                                }
                            }
                        } else if (((data[offset + 1] & 0xFF) != 0x7E || data[3] != 6 || data[4] != 1)
                                && data[2] == 1 && data[3] == 5 && data[4] == 3 && variant == 0x18 && (lockedActions & 0x01) == 0) {
                            // When bytes 2 to 4 are 01 05 03, the variant is 0x18 and bit 0 of
                            // lockedActions is clear, a fixed 13-byte reply is sent; these checks
                            // read data[2] to data[4] directly rather than through offset.
                            device.writeBytes(new byte[]{(byte) 0xf0, 0x00, 0x01, 0x05, 0x03, 0x00, 0x02, 0x00, 0x0A, 0x07, 0x00, 0x01, (byte) 0xf7});
                        }
                    }
                    break;

                case 0xE0://电平

                    // Modes above 1 ignore level packets.
                    if (mode > 1) break;

                    if (offset < 0) {
                        if (data.length > 1 && (lastHeader & 0xF) <= 0x08) {
                            // In running status, offset -1 makes data[0] the low byte and data[1]
                            // the high byte, and the channel comes from lastHeader; the level is
                            // (high << 3) | (low >> 4) for channels 0 to 8.
                            device.fireLevelChanged(lastHeader & 0xF, ((data[offset + 2] & 0xFF) << 3) | ((data[offset + 1] & 0xff) >> 4));
                        }
                    } else if ((data[offset] & 0xF) <= 0x08) {
                        device.fireLevelChanged(data[offset] & 0xf, ((data[offset + 2] & 0xFF) << 3) | ((data[offset + 1] & 0xff) >> 4));
                    }

                    break;

                case 0xD0://信号灯
                    // Byte 1 holds the channel in its high nibble and the value in its low nibble;
                    // accepted only in mode 0 or below and when no busy window is open.
                    if (mode <= 0 && (!timerEnabled || !busyFlag)) {
                        int channel = (data[offset + 1] & 0xFF) >> 4;
                        if (channel < blinkCounters.length) {
                            if (blinkCounters[channel] != (data[offset + 1] & 0xF)) {
                                // In hostMode 0 a changed value cancels the pending decay step, so
                                // the new value waits a full repeatDelay before it is decremented.
                                if (hostMode == 0) {
                                    timerHandler.removeMessages(0x20);
                                }
                                if ((data[offset + 1] & 0xF) < 15) {
                                    // A value of 15 is ignored and 14 is stored as 12: byte 0x3E
                                    // sets channel 3 to 12.
                                    blinkCounters[channel] = (data[offset + 1] & 0xF) < 14 ? data[offset + 1] & 0xF : 12;
                                    device.fireValuesReceived(blinkCounters);
                                }
                            }
                            // Starts a decay chain only when none is pending, so at most one 0x20
                            // message is queued at a time.
                            if (timerEnabled && !timerHandler.hasMessages(0x20)) {
                                Message msg = Message.obtain();
                                msg.what = 0x20;
                                timerHandler.sendMessageDelayed(msg, repeatDelay);
                            }
                            // Handled channels return here and skip the digit handling after the
                            // switch.
                            return;
                        }
                    }
                    break;

                case 0xB0://控制
                    if (variant == 23) {
                        // Variant 23 reports controller number minus 32 with the raw value.
                        device.fireChannelSet(data[offset + 1] - 32, data[offset + 2], 1);
                    } else if ((data[offset + 1] & 0xFF) >= 0x10 && (data[offset + 1] & 0xFF) <= 0x17 && mode < 2) {
                        if (hostMode != 9) {
                            // Controllers 0x10 to 0x17 are relative turns for channels 0 to 7: a
                            // value above 64 means -1 (0x41 gives -1) and any other value means
                            // +1; hostMode 9 suppresses them.
                            device.fireChannelSet(data[offset + 1] & 0xF, (data[offset + 2] & 0xFF) > 64 ? -1 : 1, 0);
                        }
                    } else if ((data[offset + 1] & 0xFF) >= 0x30 && (data[offset + 1] & 0xFF) <= 0x37 && mode < 2) {
                        device.fireChannelSet(data[offset + 1] & 0xF, data[offset + 2], 1);
                    } else if (data[offset + 1] == 0x3C) {
                        // Controller 0x3C reports +1 for values below 64 and -1 otherwise.
                        device.fireChannelsChanged((data[offset + 2] & 0xFF) < 64 ? 1 : -1);
                    } else if ((data[offset + 1] & 0xF0) == 0x40) {
                        if ((data[offset + 1] & 0xF) < 10) {
                            byte segmentValue = data[offset + 2];
                        } else if ((data[offset + 1] & 0xF) == 10 || (data[offset + 1] & 0xF) == 11) {
                            // Controller 0x4A fills slot 1 and 0x4B fills slot 0; the character
                            // comes from stringTable using bits 4-5 as row and the low nibble as
                            // column, and bit 6 adds '.' (0x43 gives row 0, column 3, then a dot).
                            int slot = (data[offset + 1] & 0xF) == 10 ? 1 : 0;
                            segmentNames[slot] = stringTable[(data[offset + 2] & 0xFF) >> 4 & 3][data[offset + 2] & 0xF];
                            builder.setLength(0);
                            for (int i = 0; i < segmentNames.length; i++) {
                                if (segmentNames[i] != null) {
                                    builder.append(segmentNames[i]);
                                }
                            }
                            if (data[offset + 2] >> 6 != 0) {
                                builder.append('.');
                            }
                            if (hostMode == 7) {
                                //前两位未变化时不更新
                                String text = builder.toString().trim();
                                // In hostMode 7, text whose first two characters match the last
                                // ones, ignoring case, is neither stored nor sent.
                                if (lastText.length() >= 2 && text.length() >= 2
                                        && lastText.substring(0, 2).equalsIgnoreCase(text.substring(0, 2))) {
                                    break;
                                }
                            }
                            lastText = builder.toString().trim();
                            // Grouped as (hostMode != 5 && hostMode != 7) || slot != 0, so in
                            // hostModes 5 and 7 only slot 1 updates reach display slot 8.
                            if (hostMode != 5 && hostMode != 7 || slot != 0) {
                                device.fireTextSent(8, 0, builder.toString().trim());
                            }
                        }
                    }
                    break;

                case 0x90://按键

                    int bitOne = 0x10;
                    if ((type & bitOne) == 0) {
                        data[offset + 0] |= bitOne;
                        data[offset + 2] = 0;
                    }

                    // lastCode and lastParam start at 0, so a first 0x90 00 00 packet already
                    // counts as a repeat; repeats of 0/0 within 5 s raise the count, and event
                    // 1000 fires at counts 15, 215, 415 and so on.
                    if (data[offset + 1] == lastCode && data[offset + 2] == lastParam) {

                        if (lastCode == 0 && lastParam == 0) {

                            if (System.currentTimeMillis() - lastTickTime < 5000) {
                                repeatCount++;
                            } else {
                                repeatCount = 0;
                            }
                            lastTickTime = System.currentTimeMillis();
                        }

                        if (repeatCount >= 15) {
                            if ((repeatCount - 15) % 200 == 0) {
                                device.fireEvent(1000, 1);
                            }
                        }
                        return;
                    }

                    repeatCount = 0;

                    if (variant == 23) {

                        // Velocity state: 0 or a negative byte gives 0, 1 to 64 gives 2, and above
                        // 64 gives 1, so 0x7F gives 1 and 0x40 gives 2.
                        device.fireChannelChanged(0, data[offset + 1], data[offset + 2] > 0 ? (data[offset + 2] > 64 ? 1 : 2) : 0);

                    } else {

                        int[] indicies = findCodeEntry((data[offset + 1] & 0xFF));

                        //布尔值
                        if ((data[offset + 1] & 0xFF) < channelOn.length) {
                            channelOn[data[offset + 1] & 0xFF] = (data[offset + 2] & 0xFF) > 0;
                        } else {
                            break;
                        }

                        switch (indicies[1]) {
                            case 0:
                                logger.logPacket(0x0100, data);
                                // Category 0 rows report channel code % 8 and the table value:
                                // code 0x1B gives channel 3 and value 8.
                                device.fireChannelChanged((data[offset + 1] & 0xFF) % 8, indicies[2], data[offset + 2] > 0 ? (data[offset + 2] > 64 ? 1 : 2) : 0);
                                lastCode = data[offset + 1];
                                lastParam = data[offset + 2];
                                break;
                            case 1:
                                logger.logPacket(0x0200, data);
                                // Every category 1 row holds the positive value 0x20, so the
                                // result is code % 8: code 0x6A gives 2.
                                int code2 = indicies[2] < 0 ? (data[offset + 1] & 0xFF) + indicies[2] : (data[offset + 1] & 0xFF) % 8;
                                device.fireModeChanged(code2, data[offset + 2] > 0 ? (data[offset + 2] > 64 ? 1 : 2) : 0);
                                break;
                            case 2:
                                logger.logPacket(0x0300, data);
                                device.fireRangeChanged(indicies[2], data[offset + 2] > 0 ? (data[offset + 2] > 64 ? 1 : 2) : 0);
                                break;
                            case 3:
                                logger.logPacket(0x0400, data);
                                device.fireCommandSent(indicies[2], data[offset + 2] > 0 ? (data[offset + 2] > 64 ? 1 : 2) : 0);
                                // Any press or release of commands 310 to 313 (wire codes 0x2E to
                                // 0x31) clears all blink counters.
                                if (indicies[2] >= 310 && indicies[2] <= 313) {
                                    for (int i = 0; i < blinkCounters.length; i++) {
                                        blinkCounters[i] = 0;
                                    }
                                }
                                break;
                            case 4:
                                logger.logPacket(0x0500, data);
                                // With bit 0 of featureFlags set, command 317 uses setCommandState
                                // when the fixed byte data[offset + 2] is 1, and skips fireEvent.
                                if ((featureFlags & 1) != 0 && indicies[2] == 317) {
                                    if (data[offset + 2] == 1) {
                                        device.setCommandState(317, 1);
                                        break;
                                    }
                                }

                                device.fireEvent(indicies[2], data[offset + 2] > 0 ? (data[offset + 2] > 64 ? 1 : 2) : 0);

                                if (indicies[2] == 435 && data[offset + 2] > 0) {
                                    if (gridState != 0) {
                                        gridState = 0;
                                        for (int i = 0; i < 0x000D; i++) {
                                            if (i != 0x0003 && i != 0x0006 && i != 0x0009) {
                                                digitBuffer.put(i, '0');
                                            } else {
                                                digitBuffer.put(i, '.');
                                            }
                                        }

                                    }
                                } else if (indicies[2] == 436 && data[offset + 2] > 0) {
                                    if (gridState != 1) {
                                        gridState = 1;
                                        for (int i = 0; i < 0x000D; i++) {
                                            if (i != 0x0003 && i != 0x0006 && i != 0x0009) {
                                                digitBuffer.put(i, '0');
                                            } else {
                                                digitBuffer.put(i, '.');
                                            }
                                        }

                                    }

                                }
                                break;
                            case 5:
                                logger.logPacket(0x0600, data);
                                // Category 5 rows report their table value with the same velocity
                                // mapping as the other categories.
                                device.fireValue(indicies[2], data[offset + 2] > 0 ? (data[offset + 2] > 64 ? 1 : 2) : 0);

                                if (indicies[2] == 502 && data[offset + 2] > 0 || indicies[2] == 503 && data[offset + 2] < 64 || indicies[2] == 500 && data[offset + 2] < 64 || indicies[2] == 501 && data[offset + 2] < 64 || indicies[2] == 503 && data[offset + 2] >= 64 || indicies[2] == 500 && data[offset + 2] >= 64) {

                                } else if (indicies[2] == 501) {
                                    byte direction = data[offset + 2];
                                }
                                break;
                        }
                    }

                    break;

                default:
                    break;
            }

            // Digit handling runs for any packet that did not return earlier; in running status
            // the status comes from lastHeader.
            int status = offset < 0 ? lastHeader : (data[offset + 0] & 0xFF);
            if (status == 0xbf || status == 0xb0) {

                // Under status 0xB0 only controllers 0x40 to 0x49 are digits; under status 0xBF
                // every controller is.
                if (status == 0xb0 && (data[offset + 1] < 0x40 || data[offset + 1] > 0x49)) {
                    return;
                }

                if (mode > 0) return;

                int number = data[offset + 1] & 0xf;//序号
                // Row from bits 4-5 and column from the low nibble; '@' and a space are stored as
                // '0'.
                char character = this.stringTable[(data[offset + 2] & 0x3f) >> 4][data[offset + 2] & 0xf].charAt(0);//字符表

                if (character == '@' || character == ' ') character = '0';

                // Numbers 10 and above have no position: controller 0x42 gives number 2 and
                // position 10, while 0x4A gives 10 and is dropped.
                if (number > digitOrder.length - 1) return;

                if (digitBuffer.get(digitOrder[number]) == character) return;

                digitBuffer.put(digitOrder[number], character);

                if ((data[offset + 2]) > 0x0) {

                }

                // Positions past digitLimit are stored but not reported; since digitOrder runs
                // from right to left, this hides the leftmost digits.
                if (digitOrder[number] > digitLimit) return;

                device.fireTextReceived(digitBuffer);
            }


        } catch (Exception e) {
            e.printStackTrace();
            try {
                // The nested try keeps a failure in the logger from escaping.
                logger.logFailure(data);
            } catch (Exception e2) {

            }
        }
    }

    @Override
    byte[][] buildNavigationPacket(int code, int on) {
        indicatorBuffer[0][0] = (byte) (0x80 | 0x10);
        // A code of zero or less is used directly as the negated wire code (-5 gives 5), and a
        // positive code goes through the reverse lookup.
        indicatorBuffer[0][1] = (byte) (code <= 0 ? Math.abs(code) : findCodeIndex(code));
        indicatorBuffer[0][2] = (byte) (on > 0 ? 127 : 0);

        // A release of 310 to 313 on this path sets every counter to 1 rather than 0 and opens the
        // same 70 ms busy window.
        if (code >= 310 && code <= 313 && on == 0) {
            busyFlag = true;
            for (int i = 0; i < blinkCounters.length; i++) {
                blinkCounters[i] = 1;
            }
            if (timerEnabled) {
                Message msg = Message.obtain();
                msg.what = 0x40;
                timerHandler.sendMessageDelayed(msg, 70);
            }
        }

        return indicatorBuffer;
    }

    @Override
    byte[][] buildPagePacket(int code, int on) {
        indicatorBuffer[0][0] = (byte) (0x80 | 0x10);
        // Same key layout as buildNavigationPacket, but with no sign handling and no side effects.
        indicatorBuffer[0][1] = (byte) (findCodeIndex(code));
        indicatorBuffer[0][2] = (byte) (on > 0 ? 127 : 0);
        return indicatorBuffer;
    }

    @Override
    byte[][] buildTransportPacket(int code, int on) {
        // Same layout as buildPagePacket, but written to subBuffer so it does not overwrite
        // indicatorBuffer.
        subBuffer[0][0] = (byte) (0x80 | 0x10);
        subBuffer[0][1] = (byte) (findCodeIndex(code));
        subBuffer[0][2] = (byte) (on > 0 ? 127 : 0);
        return subBuffer;
    }

    /**
     * Each packet starts with f0 00 00 66, carries its sub-command in byte 5 and ends with f7; the
     * constructor and resetDisplay rewrite byte 4 of the first five packets.
     */
    private byte[] initPacket = new byte[]{(byte) 0xf0, (byte) 0x00, (byte) 0x00, (byte) 0x66, (byte) 0x14, (byte) 0x01, (byte) 0x74, (byte) 0x64, (byte) 0x61, (byte) 0x77, (byte) 0x31, (byte) 0x35, (byte) 0x30, (byte) 0x4b, (byte) 0x34, (byte) 0x58, (byte) 0x47, (byte) 0xf7};
    private byte[] modePacket = new byte[]{(byte) 0xf0, (byte) 0x00, (byte) 0x00, (byte) 0x66, (byte) 0x14, (byte) 0x03, (byte) 0x74, (byte) 0x64, (byte) 0x61, (byte) 0x77, (byte) 0x31, (byte) 0x35, (byte) 0x30, (byte) 0xf7};
    private byte[] versionPacket = new byte[]{(byte) 0xf0, (byte) 0x00, (byte) 0x00, (byte) 0x66, (byte) 0x14, (byte) 0x14, (byte) 0x56, (byte) 0x31, (byte) 0x2e, (byte) 0x30, (byte) 0x2e, (byte) 0xf7};
    private byte[] versionZeroPacket = new byte[]{(byte) 0xf0, (byte) 0x00, (byte) 0x00, (byte) 0x66, (byte) 0x14, (byte) 0x14, (byte) 0x56, (byte) 0x31, (byte) 0x2e, (byte) 0x30, (byte) 0x00, (byte) 0xf7};
    private byte[] configPacket = new byte[]{(byte) 0xf0, (byte) 0x00, (byte) 0x00, (byte) 0x66, (byte) 0x14, (byte) 0x1b, (byte) 0x07, (byte) 0x74, (byte) 0x64, (byte) 0x61, (byte) 0x77, (byte) 0x31, (byte) 0x35, (byte) 0x30, (byte) 0xf7};
    /**
     * Not rewritten by the constructor or resetDisplay, so its byte 4 stays 0x14.
     */
    private byte[] defaultPacket = new byte[]{(byte) 0xf0, (byte) 0x00, (byte) 0x00, (byte) 0x66, (byte) 0x14, (byte) 0x1b, (byte) 0x05, (byte) 0x42, (byte) 0x31, (byte) 0x31, (byte) 0x35, (byte) 0x34, (byte) 0x33, (byte) 0xf7};

    @Override
    byte[] getInitPacket(int model) {
        // Variant 0x18 always gets defaultPacket; otherwise model 1 selects initPacket, model 3
        // selects modePacket, and any other model gets defaultPacket.
        if (variant == 0x18) {
            return defaultPacket;
        }

        if (model == 1) {
            return initPacket;
        } else if (model == 3) {
            return modePacket;
        }

        return defaultPacket;
    }

    @Override
    byte[][] buildBitPacket(int index, int bitmap, int value) {

        // -1 and -2 are shorthand for on and off and recurse with 1 and 0.
        if (value == -1) {
            return buildBitPacket(index, bitmap, 1);
        } else if (value == -2) {
            return buildBitPacket(index, bitmap, 0);
        }

        //低5位取第一个置位
        for (int i = 0; i < 5; i++) {
            // The lowest set bit from 0 to 4 picks the row: bitmap 0b00110 with index 3 gives bit
            // 1 and wire code 1 * 8 + 3 = 11.
            byte bit = (byte) (0x1 << i);
            if ((bitmap & bit) != 0) {
                return new byte[][]{
                        new byte[]{(byte) 0x90, (byte) ((i * 8) + index), (byte) (value > 0 ? 127 : 0)}
                };
            }
        }

        //第6位单独处理
        if ((bitmap & 0x20) != 0) {
            return new byte[][]{
                    new byte[]{(byte) 0x90, (byte) (0x68 + index), (byte) (value > 0 ? 127 : 0)}
            };
        }

        return null;
    }

    @Override
    byte[][] buildVpotPacket(int id, int value) {
        indicatorBuffer[0][0] = (byte) 0xb0;

        if (variant != 23) {
            // Outside variant 23, ids 0 to 7 become controllers 0x10 to 0x17 and id 8 becomes 60
            // (0x3C), matching the controllers that onPacketReceived decodes.
            if (id < 0x08) {
                indicatorBuffer[0][1] = (byte) (id | 0x10);
            } else if (id == 0x08) {
                indicatorBuffer[0][1] = (byte) 60;
            }
        } else {
            indicatorBuffer[0][1] = (byte) (id | 0);
        }

        if (id >= 0x08 && variant != 23) {
            // A value of zero or less is sent as its magnitude plus 64; for id 8 and up outside
            // variant 23 the magnitude is capped at 14, so -20 gives 78 and 20 gives 14, while
            // elsewhere -3 gives 67 and 0 gives 64.
            indicatorBuffer[0][2] = (byte) (value <= 0 ? Math.min(0x0e, Math.abs(value)) + 64 : Math.min(0x0e, Math.abs(value)));
        } else {
            indicatorBuffer[0][2] = (byte) (value <= 0 ? Math.abs(value) + 64 : value);
        }
        return indicatorBuffer;
    }

    @Override
    byte[][] buildTextPacket(int screen, int offset, String text) {
        // Text longer than 56 characters returns null; otherwise byte 6 is ((screen bit 1 ? 56 :
        // 0) + offset) & 0xFF, so screen 2 with offset 4 gives address 60.
        if (text.length() > 56) return null;
        System.arraycopy(packetPrefix, 0, textBuffer[0], 0, packetPrefix.length);
        textBuffer[0][5] = 18;
        textBuffer[0][6] = (byte) (((screen & 2) != 0 ? 56 : 0x0) + offset & 0xFF);

        for (int i = 7; i < textBuffer[0].length; i++) {
            textBuffer[0][i] = (byte) 32;
        }

        // The text always starts at index 7, and its length is cut when offset would overrun:
        // offset 10 with 50 characters copies 64 - 17 = 47 bytes.
        if (7 + offset + text.length() < textBuffer[0].length) {
            System.arraycopy(text.getBytes(), 0, textBuffer[0], 7, text.length());
        } else {
            System.arraycopy(text.getBytes(), 0, textBuffer[0], 7, textBuffer[0].length - (7 + offset));
        }

        // Writing 0xF7 last overwrites index 63, so the terminator is in place even after a
        // full-length copy.
        textBuffer[0][textBuffer[0].length - 1] = (byte) 0xf7;
        return textBuffer;
    }

    @Override
    byte[][] buildClearPacket(int model) {
        System.arraycopy(packetPrefix, 0, textBuffer[0], 0, packetPrefix.length);
        textBuffer[0][5] = 18;
        // Model 1 clears the second screen (address 56) and any other model clears the first, each
        // with 56 spaces.
        textBuffer[0][6] = model == 1 ? (byte) 56 : (byte) 0;

        for (int i = 7; i < textBuffer[0].length; i++) {
            textBuffer[0][i] = (byte) 32;
        }
        textBuffer[0][textBuffer[0].length - 1] = (byte) 0xf7;
        return textBuffer;
    }

    /**
     * Message 0x20 decrements each positive counter by one, reports them and requeues itself while
     * any counter was above zero; at 180 ms a counter of 3 reaches 0 after three steps, about 540
     * ms. Message 0x40 ends the busy window.
     */
    private class DelayHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            try {
                if (msg.what == 0x0020) {
                    boolean value = false;
                    // The bound 8 equals the length of blinkCounters.
                    for (int i = 0; i < 8; i++) {
                        if (blinkCounters[i] > 0) {
                            blinkCounters[i]--;
                            value = true;
                        }
                    }
                    if (value) {
                        device.fireValuesReceived(blinkCounters);
                        msg = Message.obtain();
                        msg.what = 0x0020;
                        timerHandler.sendMessageDelayed(msg, repeatDelay);
                    }
                } else if (msg.what == 0x0040) {
                    busyFlag = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
