package mellezo;

import java.io.UnsupportedEncodingException;

public class Protocols {

    public static final int TYPE_ASCII = 1;
    public static final int TYPE_GLV1 = 2;
    public static final int TYPE_GLV2 = 3;

    public static final int V2_MSGID_ACKNOWLEDGE = 0x10;
    public static final int V2_MSGID_START_TABLE = 0x11;
    public static final int V2_MSGID_READY_FOR_TABLE = 0x12;
    public static final int V2_MSGID_END_OF_TABLE = 0x13;
    public static final int V2_MSGID_REQUEST_TABLE = 0x14;
    public static final int V2_MSGID_POLAR_VECTOR = 0x20;
    public static final int V2_MSGID_UTM_POS = 0x30;
    public static final int V2_MSGID_UTM_POINT = 0x31;
    public static final int V2_MSGID_UTM_FOS = 0x32;
    public static final int V2_MSGID_LALO_POS = 0x35;
    public static final int V2_MSGID_LALO_POINT = 0x36;
    public static final int V2_MSGID_LALO_FOS = 0x37;
    public static final int V2_MSGID_MGRS_POS = 0x3A;
    public static final int V2_MSGID_MGRS_POINT = 0x3B;
    public static final int V2_MSGID_MGRS_FOS = 0x3C;

    public static final int V2_ACK_OK = 0x00;
    public static final int V2_ACK_ID_NOT_SUPPORTED = 0x01;
    public static final int V2_ACK_CHECKSUM_ERROR = 0x02;
    public static final int V2_ACK_DATA_OUT_OF_RANGE = 0x03;

    public static final int V2_TABLE_TYPE_ALL = 0x00;
    public static final int V2_TABLE_TYPE_TARGET = 0x01;
    public static final int V2_TABLE_TYPE_REFERENCE = 0x02;
    public static final int V2_TABLE_TYPE_OBSERVER = 0x00;
    public static final int V2_TABLE_TYPE_GUN = 0x00;

    public static final int V2_TABLE_STATUS_PARTIAL = 0x00;
    public static final int V2_TABLE_STATUS_OK = 0x01;

    public static final int V2_CONTEXT_LOGGER = 1;
    public static final int V2_CONTEXT_TABLE = 2;

    public static final int V2_MSG_SENDING_TRIES = 3;

    public static final int TIMEOUT_ACK = 1;
    public static final int TIMEOUT_RFT = 2;
    public static final int TIMEOUT_SEQ = 3;

    private static final int[] V1_MESSAGE_IDS = new int[] {
        0, 1, 2, 3, 4, 5
    };

    private static final int[] V2_MESSAGE_IDS = new int[] {
        0x10, 0x11, 0x12, 0x13, 0x14, 0x20, 0x30, 0x31, 0x32, 0x35, 0x36, 0x37, 0x3A, 0x3B, 0x3C
    };

    private static final String EOM = "\r\n";
    private static final char PLACEHOLDER_CHAR = 'x';

    private static final String ACK_TEMPLATE = "#16/10/xx/xx/xx/xxxx\r\n";
    private static final String SOT_TEMPLATE = "#13/11/xx/xx/xxxx\r\n";
    private static final String EOT_TEMPLATE = "#16/13/xx/xx/xx/xxxx\r\n";
    private static final String RQT_TEMPLATE = "#13/14/xx/xx/xxxx\r\n";
    private static final String RFT_TEMPLATE = "#13/12/xx/xx/xxxx\r\n";

    private static final String POINT_UTM_TEMPLATE =  "#54/31/xx/xx/00001/37/S/465005/9329005/+04000/REMARK 1       /REMARK 2       /xxxx\r\n";
    private static final String POINT_MGRS_TEMPLATE = "#50/3B/xx/xx/00002/18TWL8073304696/+00067/REMARK 1       /REMARK 2       /xxxx\r\n";
    private static final String POINT_LALO_TEMPLATE = "#55/36/xx/xx/00001/-32.03887/+115.74793/+00012/REMARK 1       /REMARK 2       /xxxx\r\n";

    /**
     * Checks whether the point is in correct format to be transmitted over ASCII.
     * If not, then the GL V2 protocol should be used.
     */
    public static int decideProtocolForPoints(PointList points) {
        // Only UTMCMGrid lists use ASCII; every other grid goes to TYPE_GLV2, and TYPE_GLV1 is
        // never returned.
        if (points.getGrid() instanceof Grid.UTMCMGrid)
            return TYPE_ASCII;
        return TYPE_GLV2;
    }

    /**
     * Returns an appropriate grid class instance for a grid-specific point msg ID.
     */
    public static Grid getGridForPointMsgId(int id) {
        switch (id) {
            case V2_MSGID_UTM_POINT:
                // These names must match the names Grid instances are looked up by. Non-point IDs
                // return null.
                return Grid.getInstanceByName("UTM");
            case V2_MSGID_MGRS_POINT:
                return Grid.getInstanceByName("MGRS");
            case V2_MSGID_LALO_POINT:
                return Grid.getInstanceByName("Latitude/Longitude");
            default:
                return null;
        }
    }

    /**
     * Converts a raw message from the given data buffer to a string.
     */
    public static String rawMessageToString(byte[] rawMessage) {
        try {
            if (rawMessage == null)
                return null;
            // A null input returns null instead of throwing.
            return new String(rawMessage, "US-ASCII");
        }
        catch (UnsupportedEncodingException ex) {
            // Something is seriously wrong if we can't handle ASCII
            return null;
        }
    }

    /**
     * Returns a message ID of a received GL protocol message or -1 if the message ID was incorrect.
     */
    public static int getMessageId(String msg) {
        // Every message starts "#SS/II/NN/": size in hex at 1-2, ID in hex at 4-5, numerator in
        // hex at 7-8, payload from index 10. Any parse or index failure yields -1, which matches
        // no known ID.
        try {
            return Integer.parseInt(msg.substring(4, 6), 16);
        }
        catch (Exception ex) {
            // Bad message ID field -> invalid message
            return -1;
        }
    }

    /**
     * Returns a message numerator number or -1 if the field is not present or invalid (V1 messages)
     */
    public static int getMessageNumerator(String msg) {
        try {
            return Integer.parseInt(msg.substring(7, 9), 16);
        }
        catch (Exception ex) {
            // Bad numerator field -> invalid message
            return -1;
        }
    }

    /**
     * Returns the message's reported size or -1 if the size field is invalid.
     */
    public static int getMessageSize(String msg) {
        try {
            // The size is the total length including "\r\n", in hex: "#16/..." means 22 chars.
            return Integer.parseInt(msg.substring(1, 3), 16);
        }
        catch (Exception ex) {
            // Bad message size field -> invalid message
            return -1;
        }
    }

    /**
     * Checks whether the message is a valid GL protocol v1 message; does not check the checksum though
     */
    public static boolean isV1Message(String msg) {
        int msgId = getMessageId(msg);
        // getMessageId swallows errors, but charAt throws StringIndexOutOfBoundsException for
        // messages shorter than 4 chars. V1 IDs are 0x00-0x0F; V2 IDs start at 0x10.
        return msg.charAt(0) == '#' && msg.charAt(3) == '/' &&
            msgId >= 0 && msgId < 16 &&
            msg.endsWith(EOM);
    }

    /**
     * Checks whether the message is a valid GL protocol v2 message; does not check the checksum though
     */
    public static boolean isV2Message(String msg) {
        int msgId = getMessageId(msg);
        return msg.charAt(0) == '#' && msg.charAt(3) == '/' &&
            msgId >= 0x10 && msg.endsWith(EOM);
    }

    /**
     * Checks whether the message is a valid GL protocol v2 message and is supported by this program.
     */
    public static boolean hasValidV2MessageId(String msg) {
        int msgId = getMessageId(msg);
        // An unparseable ID (-1) never matches.
        for (int id : V2_MESSAGE_IDS)
            if (id == msgId)
                return true;
        return false;
    }

    /**
     * Calculates a v2 checksum value for a given message. The checksum field is not read.
     */
    public static int calcV2Checksum(String msg) {
        int checkSum = 0;
        // Everything before the 4 checksum chars and the trailing "\r\n" is summed, so the
        // unfilled "xxxx" checksum placeholder never affects the result.
        int lastPos = msg.length() - 6 /* checksum length */ - 1 /* to last char */;

        for (int i = 0; i <= lastPos; i++)
            checkSum += msg.charAt(i);
        // This is the two's complement of the sum, so sum plus result equals 0x10000. A character
        // sum of 0x0345 gives 0xFCBB. A message of 6 chars or fewer sums to 0 and yields 0x10000.
        checkSum = 0xFFFF - checkSum + 1;

        return checkSum;
    }

    /**
     * Checks the checksum in a given message.
     */
    public static boolean checkV2MessageCheckSum(String msg) {
        int calculatedSum = calcV2Checksum(msg);
        String calculatedSumStr = String.format("%4x", calculatedSum).toUpperCase();
        // The checksum occupies the 4 chars just before the trailing "\r\n" and is compared as
        // uppercase hex.
        String msgSum = msg.substring(msg.length() - 6, msg.length() - 2); // do not include the last EOL chars
        return calculatedSumStr.equals(msgSum);
    }

    /**
     * Returns the timeout (in ms) of an expected message event for the given event type.
     * @param eventType one of Protocols.TIMEOUT_* constants
     */
    public static int getV2Timeout(int eventType) {
        switch (eventType) {
            // The values passed are 1000 ms for ACK, 5000 ms for RFT and 1500 ms for SEQ. Unknown
            // event types get 1000 ms.
            case TIMEOUT_ACK: return Main.settings.getGLV2Timeout(TIMEOUT_ACK, 1000);
            case TIMEOUT_RFT: return Main.settings.getGLV2Timeout(TIMEOUT_RFT, 5000);
            case TIMEOUT_SEQ: return Main.settings.getGLV2Timeout(TIMEOUT_SEQ, 1500);
            default: return 1000;
        }
    }

    /**
     * Checks whether the given message can be understood in the given program context (see Protocols.V2_CONTEXT_* consts).
     */
    public static boolean isV2ContextSupported(String msg, int currentContext) {
        int msgId = getMessageId(msg);
        // Table-transfer and point messages are accepted only during a table exchange, and
        // position and fall-of-shot messages only in logger context. ACK and unknown IDs are never
        // accepted as an opening message.
        switch (msgId) {
            case V2_MSGID_ACKNOWLEDGE:
                // ACK cannot be used to initiate communication
                return false;
            case V2_MSGID_START_TABLE:
            case V2_MSGID_END_OF_TABLE:
            case V2_MSGID_READY_FOR_TABLE:
            case V2_MSGID_REQUEST_TABLE:
            case V2_MSGID_UTM_POINT:
            case V2_MSGID_LALO_POINT:
            case V2_MSGID_MGRS_POINT:
                return currentContext == V2_CONTEXT_TABLE;

            case V2_MSGID_LALO_POS:
            case V2_MSGID_LALO_FOS:
            case V2_MSGID_MGRS_POS:
            case V2_MSGID_MGRS_FOS:
            case V2_MSGID_POLAR_VECTOR:
            case V2_MSGID_UTM_POS:
            case V2_MSGID_UTM_FOS:
                return currentContext == V2_CONTEXT_LOGGER;

            default:
                return false;
        }
    }

    private enum V2Units {
        METERS, RADIANS, DEGREES, MIL6400
    }

    private static String getUnits(V2Units units) {
        switch (units) {
            case METERS: return loc("!meters", "Logger.Meters");
            case RADIANS: return loc("!rad", "Logger.Radians");
            case DEGREES: return loc("!degrees", "Logger.Degrees");
            case MIL6400: return loc("!mil", "Logger.Mil6400");
            default: return "invalid";
        }
    }

    /**
     * Returns a preformatted text for the given message or null for unsupported message IDs.
     */
    public static String decodeV2MessageForLogger(String msg) {
        // Each decoder compares the size field, not msg.length(), with its fixed layout and
        // returns null on a mismatch.
        int msgId = getMessageId(msg);
        int msgSize = getMessageSize(msg);
        switch (msgId) {

            case V2_MSGID_POLAR_VECTOR:
                return decodeV2PolarVector(msg, msgSize);

            case V2_MSGID_UTM_POS:
                return decodeV2UTMPosition(msg, msgSize);

            case V2_MSGID_LALO_POS:
                return decodeV2LaLoPosition(msg, msgSize);

            case V2_MSGID_MGRS_POS:
                return decodeV2MGRSPosition(msg, msgSize);

            case V2_MSGID_UTM_FOS:
            case V2_MSGID_LALO_FOS:
            case V2_MSGID_MGRS_FOS:
                return decodeV2FallOfShoot(msg, msgSize);

            default:
                return null;
        }
    }

    /**
     * Formats a received polar vector for displaying in Logger.
     */
    public static String decodeV2PolarVector(String msg, int msgSize) {
        // 40 is 0x28 in the size field. The layout is type at 10-11, horizontal angle at 13-18,
        // vertical angle at 20-26, range at 28-32 and checksum at 34-37.
        if (msgSize != 40)
            return null;

        int horizontalAngleType = readHexFromMessage(msg, 10, 2);
        double horizontalAngle = readDoubleFromMessage(msg, 13, 6);
        double verticalAngle = readDoubleFromMessage(msg, 20, 7);
        int range = readIntFromMessage(msg, 28, 5);

        // This converts radians to 6400-mil units (3200 per pi), rounded to one decimal: 1 rad
        // gives 1018.6, pi/2 gives 1600.0. A NaN from a bad field stays NaN and prints as invalid.
        double horzAngleMil = Double.isNaN(horizontalAngle) ? Double.NaN
                : Math.round(horizontalAngle * 3200 / Math.PI * 10.0) / 10.0;
        double vertAngleMil = Double.isNaN(verticalAngle) ? Double.NaN
                : Math.round(verticalAngle * 3200 / Math.PI * 10.0) / 10.0;

        String s = loc("!Polar Vector:", "Logger.V2PolarVector.Title");
        s += formatEnumLine("Logger.V2PolarVector.HorzAngleType", horizontalAngleType, 0, 6);
        s += formatValueLineNoLoc(
            translateEnumLabel("Logger.V2PolarVector.HorzAngle", horizontalAngleType),
            horzAngleMil, getUnits(V2Units.MIL6400));
        s += formatValueLine("Logger.V2PolarVector.VertAngle", vertAngleMil, getUnits(V2Units.MIL6400));
        s += formatValueLine("Logger.V2PolarVector.Range", range, getUnits(V2Units.METERS));

        return s;
    }

    /**
     * Formats a received UTM position for displaying in Logger.
     */
    public static String decodeV2UTMPosition(String msg, int msgSize) {
        if (msgSize != 46)
            return null;

        int posType = readHexFromMessage(msg, 10, 2);
        int zone = readIntFromMessage(msg, 13, 2);
        char hemisphere = msg.substring(16, 17).charAt(0);
        int east = readIntFromMessage(msg, 18, 6);
        int north = readIntFromMessage(msg, 25, 7);
        int altitude = readIntFromMessage(msg, 33, 6);

        // Zeroing the character makes formatValueLineNoLoc print the invalid-value label.
        if (hemisphere != 'N' && hemisphere != 'S')
            hemisphere = 0;

        String s = "UTM " + loc("!Position:", "Logger.V2Position.Title");
        s += formatEnumLine("Logger.V2Position.PosType", posType, 0, 3);
        s += formatValueLine("PointList.Table.Zone", zone, "");
        s += formatValueLine("PointList.Table.Hemisphere", hemisphere, "");
        s += formatValueLine("PointList.Table.East", east, getUnits(V2Units.METERS));
        s += formatValueLine("PointList.Table.North", north, getUnits(V2Units.METERS));
        s += formatValueLine("PointList.Table.Altitude", altitude, getUnits(V2Units.METERS));

        return s;
    }

    /**
     * Formats a received lat/lon position for displaying in Logger.
     */
    public static String decodeV2LaLoPosition(String msg, int msgSize) {
        if (msgSize != 47)
            return null;

        int posType = readHexFromMessage(msg, 10, 2);
        double latitude = readDoubleFromMessage(msg, 13, 9);
        double longitude = readDoubleFromMessage(msg, 23, 10);
        int altitude = readIntFromMessage(msg, 34, 6);

        String s = "LALO " + loc("!Position:", "Logger.V2Position.Title");
        s += formatEnumLine("Logger.V2Position.PosType", posType, 0, 3);
        s += formatValueLine("PointList.Table.Latitude",
            Grid.LaLoGrid.formatAngleValue(Main.settings.getGeodeticUnitsFormat(), latitude, 2), "");
        s += formatValueLine("PointList.Table.Longitude",
            Grid.LaLoGrid.formatAngleValue(Main.settings.getGeodeticUnitsFormat(), longitude, 3), "");
        s += formatValueLine("PointList.Table.Altitude", altitude, getUnits(V2Units.METERS));

        return s;
    }

    /**
     * Formats a received MGRS position for displaying in Logger.
     */
    public static String decodeV2MGRSPosition(String msg, int msgSize) {
        if (msgSize != 42)
            return null;

        int posType = readHexFromMessage(msg, 10, 2);
        String mgrsCoord = msg.substring(13, 28);

        // Format 1 splits the 15-char coordinate into three 5-char groups, so "18TWL8073304696"
        // becomes "18TWL 80733 04696".
        if (Main.settings.getMGRSCoordFormat() == 1) {
            String strCoord = msg.substring(13, 28);
            // Format the coordinate for viewing
            mgrsCoord =
                strCoord.substring(0, 5) + " " +
                strCoord.substring(5, 10) + " " +
                strCoord.substring(10, 15);
        }

        int altitude = readIntFromMessage(msg, 29, 6);

        String s = "MGRS " + loc("!Position:", "Logger.V2Position.Title");
        s += formatEnumLine("Logger.V2Position.PosType", posType, 0, 3);
        s += formatValueLine("PointList.Table.MGRSCoord", mgrsCoord, "");
        s += formatValueLine("PointList.Table.Altitude", altitude, getUnits(V2Units.METERS));

        return s;
    }

    /**
     * Formats a received target position (fall of shoot) for displaying in Logger.
     */
    public static String decodeV2FallOfShoot(String msg, int msgSize) {
        if (msgSize != 34)
            return null;

        int right = readIntFromMessage(msg, 10, 5);
        int add = readIntFromMessage(msg, 16, 5);
        int up = readIntFromMessage(msg, 22, 5);

        String s = " " + loc("!Fall Of Shoot:", "Logger.V2FallOfShoot.Title");
        // IDs other than the three FOS ones leave the title without a grid prefix.
        switch (getMessageId(msg)) {
            case V2_MSGID_UTM_FOS: s = "UTM" + s; break;
            case V2_MSGID_MGRS_FOS: s = "MGRS" + s; break;
            case V2_MSGID_LALO_FOS: s = "LALO" + s; break;
        }

        // A negative offset prints under the opposite direction with its magnitude. An unreadable
        // field is Integer.MIN_VALUE, whose negation is still Integer.MIN_VALUE, so it still
        // prints as invalid.
        if (right >= 0)
            s += formatValueLine("Logger.V2FallShoot.Right", right, getUnits(V2Units.METERS));
        else
            s += formatValueLine("Logger.V2FallShoot.Left", -right, getUnits(V2Units.METERS));
        if (add >= 0)
            s += formatValueLine("Logger.V2FallShoot.Add", add, getUnits(V2Units.METERS));
        else
            s += formatValueLine("Logger.V2FallShoot.Drop", -add, getUnits(V2Units.METERS));
        if (up >= 0)
            s += formatValueLine("Logger.V2FallShoot.Up", up, getUnits(V2Units.METERS));
        else
            s += formatValueLine("Logger.V2FallShoot.Down", -up, getUnits(V2Units.METERS));

        return s;
    }

    /**
     * Creates an ACK message.
     */
    public static String prepareAckMessage(String srcMsg, int result) {
        int numerator = getMessageNumerator(srcMsg);
        int id = getMessageId(srcMsg);
        // The ACK echoes the numerator and ID of the acknowledged message. 0xFF stands in for
        // either field when it can't be parsed.
        if (id < 0)
            id = 0xFF; // handle wrongly encoded ID - we have no option but send a bogus value
        if (numerator < 0)
            numerator = 0xFF; // the message edges on invalid - IDs don't matter anyway in ACK

        String msg = ACK_TEMPLATE;
        msg = addHexToMessage(msg, numerator, 2);
        msg = addHexToMessage(msg, id, 2);
        msg = addHexToMessage(msg, result, 2);
        return prepareMessage(msg);
    }

    /**
     * Returns the two-hex-characters-wide ID of the ACKed message.
     */
    public static int getAckSenderId(String ack) {
        // In an ACK the echoed ID is the first payload field (offset 10) and the result is the
        // second (offset 13); the echoed numerator is the ACK's own numerator field.
        return readHexFromMessage(ack, 10, 2);
    }

    /**
     * Returns an ACK result - one of the Protocols.V2_ACK_* constants.
     */
    public static int getAckResult(String ack) {
        return readHexFromMessage(ack, 13, 2);
    }

    /**
     * Returns a message status field from an EOT message.
     */
    public static int getEOTStatus(String eot) {
        // In an EOT the table type is at 10 and the status at 13; the status holds
        // V2_TABLE_STATUS_* values.
        return readHexFromMessage(eot, 13, 2);
    }

    /**
     * Encodes a message signaling that point transmission has started.
     */
    public static String prepareStartOfTableMessage(int tableType, int numerator) {
        String msg = SOT_TEMPLATE;
        msg = addHexToMessage(msg, numerator, 2);
        msg = addHexToMessage(msg, tableType, 2);
        return prepareMessage(msg);
    }

    /**
     * Encodes a message signaling that point transmission has finished.
     */
    public static String prepareEndOfTableMessage(int tableType, int status, int numerator) {
        String msg = EOT_TEMPLATE;
        msg = addHexToMessage(msg, numerator, 2);
        msg = addHexToMessage(msg, tableType, 2);
        msg = addHexToMessage(msg, status, 2);
        return prepareMessage(msg);
    }

    /**
     * Encodes a message signaling that remote host is requested to start point transmission.
     */
    public static String prepareRequestTableMessage(int tableType, int numerator) {
        String msg = RQT_TEMPLATE;
        msg = addHexToMessage(msg, numerator, 2);
        msg = addHexToMessage(msg, tableType, 2);
        return prepareMessage(msg);
    }

    /**
     * Encodes a message signaling that remote host is ready to receive points.
     */
    public static String prepareReadyForTableMessage(int tableType, int numerator) {
        String msg = RFT_TEMPLATE;
        msg = addHexToMessage(msg, numerator, 2);
        msg = addHexToMessage(msg, tableType, 2);
        return prepareMessage(msg);
    }

    /**
     * Encodes a point into a message.
     */
    public static String encodePointV2(Point p, int numerator) {
        // Each branch passes its grid's altitude offset and fills every other field before
        // prepareMessage adds the checksum.
        if (p.getGrid() instanceof Grid.UTMGrid) {
            String msg = POINT_UTM_TEMPLATE;
            msg = addSharedPointProps(msg, p, numerator, 39);
            msg = insertStrIntoMessage(msg, String.format("%02d", p.zone), 19, 2);
            msg = insertStrIntoMessage(msg, p.hemisphere, 22, 1);
            // Zero-padded with no decimals, so 465005.0 becomes "465005". A wider value would
            // shift later fields.
            msg = insertStrIntoMessage(msg, String.format("%06.0f", p.east), 24, 6);
            msg = insertStrIntoMessage(msg, String.format("%07.0f", p.north), 31, 7);
            return prepareMessage(msg);
        }
        else if (p.getGrid() instanceof Grid.MGRSGrid) {
            String msg = POINT_MGRS_TEMPLATE;
            msg = addSharedPointProps(msg, p, numerator, 35);
            msg = insertStrIntoMessage(msg, p.mgrsCoord, 19, 15);
            return prepareMessage(msg);
        }
        else if (p.getGrid() instanceof Grid.LaLoGrid) {
            String msg = POINT_LALO_TEMPLATE;
            msg = addSharedPointProps(msg, p, numerator, 40);
            String latStr = Grid.LaLoGrid.formatAngleForIO(p.latitude, 2);
            String longStr = Grid.LaLoGrid.formatAngleForIO(p.longitude, 3);
            msg = insertStrIntoMessage(msg, latStr, 19, 9);
            msg = insertStrIntoMessage(msg, longStr, 29, 10);
            return prepareMessage(msg);
        }
        else
            return null;
    }

    /**
     * Constructs an (incomplete - only coordinates and properties defined in a particular V2 message) point object
     * from a message. Number validation is not performed - if strings are read out of position for example,
     * null will be put in resulting properties and an exception may be thrown if the application expects a valid
     * coordinate object somewhere.
     */
    public static Point decodePointV2(String msg) {
        int id = getMessageId(msg);
        // Only the properties carried by the message are set. Unknown IDs return null.
        Point p = new Point(null);

        if (id == V2_MSGID_UTM_POINT) {
            readSharedPointProps(msg, p, 39);
            p.setProp("zone", readIntFromMessage(msg, 19, 2));
            p.setProp("hemisphere", readStringFromMessage(msg, 22, 1));
            p.setProp("east", readDoubleFromMessage(msg, 24, 6));
            p.setProp("north", readDoubleFromMessage(msg, 31, 7));
        }
        else if (id == V2_MSGID_MGRS_POINT) {
            readSharedPointProps(msg, p, 35);
            p.setProp("mgrsCoord", readStringFromMessage(msg, 19, 15));
        }
        else if (id == V2_MSGID_LALO_POINT) {
            readSharedPointProps(msg, p, 40);
            String latStr = readStringFromMessage(msg, 19, 9);
            String longStr = readStringFromMessage(msg, 29, 10);
            p.setProp("latitude", Grid.LaLoGrid.parseAngleValue(2, latStr, '.'));
            p.setProp("longitude", Grid.LaLoGrid.parseAngleValue(2, longStr, '.'));
        }
        else
            return null;

        return p;
    }

    private static String loc(String defaultValue, String key) {
        return Main.localization.getText(defaultValue, key);
    }

    private static int readIntFromMessage(String msg, int startIdx, int length) {
        try {
            return Integer.parseInt(
                msg.substring(startIdx, startIdx + length).trim().replace('+', '0'));
        }
        catch (Exception ex) {
            return Integer.MIN_VALUE;
        }
    }

    private static int readHexFromMessage(String msg, int startIdx, int length) {
        try {
            return Integer.parseInt(msg.substring(startIdx, startIdx + length).trim(), 16);
        }
        catch (Exception ex) {
            return Integer.MIN_VALUE;
        }
    }

    private static double readDoubleFromMessage(String msg, int startIdx, int length) {
        try {
            return Double.parseDouble(msg.substring(startIdx, startIdx + length).trim());
        }
        catch (Exception ex) {
            // NaN is the invalid sentinel for doubles.
            return Double.NaN;
        }
    }

    private static String readStringFromMessage(String msg, int startIdx, int length) {
        // substring throws StringIndexOutOfBoundsException when the message is shorter than
        // startIdx + length.
        String res = msg.substring(startIdx, startIdx + length);
        if (res.length() == length)
            return res;
        else
            return null;
    }

    private static String formatValueLine(String valueName, Object value, String units) {
        return formatValueLineNoLoc(loc("!" + valueName, valueName), value, units);
    }

    private static String formatValueLineNoLoc(String valueName, Object value, String units) {
        String s = "\n  - " + valueName + " = ";
        String invalid = loc("!invalid value", "Logger.V2Protocol.InvalidValue");
        // Only the exact classes Integer, Double, Character and String are handled, each with its
        // own invalid sentinel: MIN_VALUE, NaN, char 0 and the empty string. A null value throws
        // NullPointerException.
        if (value.getClass() == Integer.class) {
            if ((Integer)value != Integer.MIN_VALUE)
                s += value + " " + units;
            else
                s += invalid;
        }
        else if (value.getClass() == Double.class) {
            if (!Double.isNaN((Double)value))
                s += value + " " + units;
            else
                s += invalid;
        }
        else if (value.getClass() == Character.class) {
            if ((Character)value != 0)
                s += value + " " + units;
            else
                s += invalid;
        }
        else if (value.getClass() == String.class) {
            if (!((String)value).isEmpty())
                s += value + " " + units;
            else
                s += invalid;
        }
        else
            assert false;
        return s;
    }

    private static String formatEnumLine(String valueName, int value, int min, int max) {
        String s = "\n  - " + loc("!" + valueName, valueName) + " = ";
        // Out-of-range values, including the MIN_VALUE sentinel, print as invalid instead of
        // looking up a label.
        if (value < min || value > max)
            s += loc("!invalid value", "Logger.V2Protocol.InvalidValue");
        else
            s += translateEnumLabel(valueName, value);
        return s;
    }

    private static String translateEnumLabel(String labelBase, int enumValue) {
        // "%#04x" renders 2 as "0x02", so the key becomes e.g. "Logger.V2Position.PosType0x02".
        String valueNameFmt = "%#04x";
        return loc(String.format("!" + labelBase +  " " + valueNameFmt, enumValue),
            String.format(labelBase + valueNameFmt, enumValue));
    }

    private static String getPlaceholder(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++)
            sb.append(PLACEHOLDER_CHAR);
        return sb.toString();
    }

    private static String addHexToMessage(String msg, int value, int length) {
        String placeholder = getPlaceholder(length);
        // Placeholders are filled left to right by successive calls, so callers must pass values
        // in field order. In an ACK that is numerator, then ID, then result.
        assert msg.indexOf(placeholder) >= 0;
        String format = String.format("%%0%dx", length);
        // The result is uppercase hex, e.g. 0x3B with length 2 gives "3B". Values wider than
        // length are not truncated and lengthen the message.
        return msg.replaceFirst(placeholder, String.format(format, value).toUpperCase());
    }

    private static String insertStrIntoMessage(String msg, String part, int pos, int length) {
        // part must be exactly length chars. Any other length shifts every later field offset and
        // breaks the size field and checksum.
        assert part.length() == length;
        String start = msg.substring(0, pos);
        String end = msg.substring(pos + length);
        return start + part + end;
    }

    /**
     * This method calculates the CSUM field, formats it in the hex notation and inserts it into the message.
     */
    private static String prepareMessage(String msg) {
        // This must run after every other placeholder is filled. addHexToMessage replaces the
        // first "xxxx" run, so the checksum field has to be the only one left. Each template's
        // size field is the full length in hex including CRLF; for the ACK template, 0x16 = 22.
        int checksum = calcV2Checksum(msg);
        msg = addHexToMessage(msg, checksum, 4);
        assert getMessageSize(msg) == msg.length();
        return msg;
    }

    /**
     * altPos is where the 6-char altitude begins; the remarks follow at altPos + 7 and altPos +
     * 23, each 15 chars after a '/'. For UTM (39) that puts the altitude at 39-44, the remarks at
     * 46-60 and 62-76, and the checksum at 78-81, for a total of 0x54 = 84.
     */
    private static String addSharedPointProps(String msg, Point p, int numerator, int altPos) {
        // Fill order matters here: the numerator (7-8) is the first "xx" and the point type
        // (10-11) the second.
        msg = addHexToMessage(msg, numerator, 2);

        int pointType = -1;
        if (p.pointType.equals("TgtPt")) pointType = 0;
        else if (p.pointType.equals("RefPt")) pointType = 1;
        else if (p.pointType.equals("ObsPt")) pointType = 2;
        else if (p.pointType.equals("GunPt")) pointType = 3;

         msg = addHexToMessage(msg, pointType, 2);
         msg = insertStrIntoMessage(msg, String.format("%05d", p.id), 13, 5);
         // Altitude gets a sign and zero padding, so 12.0 becomes "+00012". Remarks are
         // left-aligned and space-padded to 15 chars; longer remarks exceed the field.
         msg = insertStrIntoMessage(msg, String.format("%+06.0f", p.altitude), altPos, 6);
         msg = insertStrIntoMessage(msg, String.format("%-15s", p.remark1), altPos + 7, 15);
         msg = insertStrIntoMessage(msg, String.format("%-15s", p.remark2), altPos + 23, 15);

         return msg;
    }

    private static void readSharedPointProps(String msg, Point p, int altPos) {
        int pointType = readHexFromMessage(msg, 10, 2);
        if (pointType == 0) p.setProp("pointType", "TgtPt");
        else if (pointType == 1) p.setProp("pointType", "RefPt");
        else if (pointType == 2) p.setProp("pointType", "ObsPt");
        else if (pointType == 3) p.setProp("pointType", "GunPt");
        else p.setProp("pointType", "BadPt");

        p.setProp("id", readIntFromMessage(msg, 13, 5));
        p.setProp("altitude", readDoubleFromMessage(msg, altPos, 6));
        // Remarks are stored without their space padding.
        p.setProp("remark1", readStringFromMessage(msg, altPos + 7, 15).trim()); // ignore whitespace
        p.setProp("remark2", readStringFromMessage(msg, altPos + 23, 15).trim());
    }
}
