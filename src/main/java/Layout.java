/**
 * Holds the screen geometry and the tuning numbers as interface fields, so any class can read them
 * by implementing Layout or by naming Layout.x. The screen size comes from initWidth and
 * initHeight, and most positions are worked out from it in declaration order, so a field may only
 * use fields declared above it. Many numeric fields are filled by small static methods instead of
 * literals. That makes them ordinary run-time values rather than compile-time constants: they are
 * computed when Layout is initialized, are read from the interface instead of being copied into
 * the classes that use them, and cannot appear as switch case labels.
 */
public interface Layout {
	/**
	 * All fields are implicitly public, static and final, and every size below follows from width
	 * 240 and height 320: halfWidth 120, thirdWidth 80, thirdHeight 106 after integer division,
	 * and bottomY 320*3/4-54 = 186. In width - panelWidth >> 1 the subtraction binds before the
	 * shift, so panelX is (240-240)>>1 = 0 and boxX is (240-196)>>1 = 22. boxHeight is 300-210 =
	 * 90, and boxInnerHeight takes off 30 more, leaving 60. value2048Doubled is 2048 << 1 = 4096
	 * and depends on value2048 being declared first.
	 */
	int width = initWidth(), // 240
	height = initHeight(), // 320
	halfWidth = width / 2,
	halfHeight = height / 2,
	thirdWidth = width / 3,
	bottomY = height * 3 / 4 - 54,
	thirdHeight = height / 3,
	value49152 = initValue49152(),
	value49152Second = initValue49152Second(),
	value36864 = initValue36864(),
	value36864Second = initValue36864Second(),
	value6144 = initValue6144(),
	value24576 = initValue24576(),
	value16384 = initValue16384(),
	value1638 = initValue1638(),
	value28672 = initValue28672(),
	value20480 = initValue20480(),
	value36864Third = initValue36864Third(),
	value11520 = initValue11520(),
	value32768 = initValue32768(),
	value28672Second = initValue28672Second(),
	value20480Second = initValue20480Second(),
	value2048 = initValue2048(),
	value40960 = initValue40960(),
	valueMinus77824 = initValueMinus77824(),
	valueMinus122880 = initValueMinus122880(),
	value20480Third = initValue20480Third(),
	value8192 = initValue8192(),
	value36864Fourth = initValue36864Fourth(),
	value2048Doubled = value2048 << 1,
	value16384Second = initValue16384Second(),
	valueMinus102400 = initValueMinus102400(),
	valueMinus81920 = initValueMinus81920(),
	value24576Second = initValue24576Second(),
	value8192Second = initValue8192Second(),
	value32768Second = initValue32768Second(),
	value4096 = initValue4096(),
	value20480Fourth = initValue20480Fourth(),
	value2048Second = initValue2048Second(),
	value28672Third = initValue28672Third(),
	value7680 = initValue7680(),
	value49152Third = initValue49152Third(),
	value9728 = initValue9728(),
	value24576Third = initValue24576Third(),
	value45056 = initValue45056(),
	value2048Third = initValue2048Third(),
	value1024 = initValue1024(),
	value24576Fourth = initValue24576Fourth(),
	value24576Fifth = initValue24576Fifth(),
	value20480Fifth = initValue20480Fifth(),
	value20480Sixth = initValue20480Sixth(),
	value20480Seventh = initValue20480Seventh(),
	value8192Third = initValue8192Third(),
	value8192Fourth = initValue8192Fourth(),
	value8192Fifth = initValue8192Fifth(),
	value61440 = initValue61440(),
	value20480Eighth = initValue20480Eighth(),
	value40960Second = initValue40960Second(),
	value2048Fourth = initValue2048Fourth(),
	valueMinus16384 = initValueMinus16384(),
	value12288 = initValue12288(),
	value81920 = initValue81920(),
	value8192Sixth = initValue8192Sixth(),
	value12288Second = initValue12288Second(),
	value24576Sixth = initValue24576Sixth(),
	value40960Third = initValue40960Third(),
	value57344 = initValue57344(),
	value8192Seventh = initValue8192Seventh(),
	value57344Second = initValue57344Second(),
	value12288Third = initValue12288Third(),
	valueMinus4096 = initValueMinus4096(),
	value49152Fourth = initValue49152Fourth(),
	value4096Second = initValue4096Second(),
	value20480Ninth = initValue20480Ninth(),
	heightMinus18 = height - 18,
	heightMinus18Second = height - 18,
	widthMinus42 = width - 42,
	value61440Second = initValue61440Second(),
	widthMinus25 = width - 25,
	value81920Second = initValue81920Second(),
	value65536 = initValue65536(),
	value16384Third = initValue16384Third(),
	value12288Fourth = initValue12288Fourth(),
	valueMinus8192 = initValueMinus8192(),
	valueMinus4096Second = initValueMinus4096Second(),
	value8192Eighth = initValue8192Eighth(),
	valueMinus12288 = initValueMinus12288(),
	value12288Fifth = initValue12288Fifth(),
	value16384Fourth = initValue16384Fourth(),
	heightMinus10 = height - 10,
	heightMinus40 = height - 40,
	midHeightPlus15 = (height >> 1) + 15, // 175
	widthMinus98 = width - 60 - 38, // 142
	positionsFrom83[] = {83, 133, 184, 217},
	positionsFrom76[] = {76, 114, 152, 190},
	heightMinus22 = height - 22,
	midHeightPlus26 = (height >> 1) + 26, // 186
	heightMinus27 = height - 27,
	widthMinus40 = width - 40,
	midHeightMinus5 = (height >> 1) - 5, // 155
	heightMinus30 = height - 25 - 5,
	positionsFrom115[] = {115, 160, 205, 235},
	positionsFrom110[] = {110, 145, 180, 215},
	positionsFrom91[] = {91, 155, width >> 1, 182, 192},
	centerX = width >> 1,
	positionsFrom130[] = {130, 170, 210, 250, 290, 330, 370},
	midHeightMinus96 = (height >> 1) - 96, // 64
	midHeightPlus26Second = (height >> 1) + 26, // 186
	widthMinus10 = width - 10,
	value16384Fifth = initValue16384Fifth(),
	value3 = initValue3(),
	value4 = initValue4(),
	value5 = initValue5(),
	value6 = initValue6(),
	value27 = initValue27(),
	value28 = initValue28(),
	value29 = initValue29(),
	value30 = initValue30(),
	value31 = initValue31(),
	panelWidth = width,
	panelX = width - panelWidth >> 1, // 0
	heightMinus40Second = height - 40,
	boxWidth = width - 44,
	boxTop = height - 110,
	boxBottom = height - 20,
	boxX = width - boxWidth >> 1, // 22
	boxHeight = boxBottom - boxTop,
	boxInnerHeight = boxBottom - boxTop - 10 - 20,
	widthMinus10Second = width - 10,
	centerY = height >> 1; // 160

	/**
	 * Speeds are in 1/256 pixel per second and accelerations in the same unit per frame (about
	 * 20 frames a second); a negative vertical speed points up.
	 */
	int WALK_SPEED = 24576, WALK_ACCEL = 6144, SLOW_ACCEL = 3072, SLOW_MAX_SPEED = 12288,
	SLOPE_MAX_SPEED = 16384, PUSH_SPEED = 8192, SWITCH_TIMER = -1, FOLLOW_SPEED = 32768,
	STEP = 24576, THROW_SPEED = 49152, THROW_SPEED_FAST = 65536, BOOST_SPEED = -65536,
	HOVER_SPEED = 4096, LIGHT_GRAVITY = 8192, GRAVITY = 12288, HEAVY_GRAVITY = 20480,
	MAX_FALL_SPEED = 81920, AIR_DRAG = 2048, AIR_MIN_SPEED = 12288, AIR_ACCEL = 1024,
	CLIMB_SPEED = 8192, CLIMB_GRAVITY = 4096, VERTICAL_SPEED = 16384, BASE_OFFSET = 0,
	STEER_SPEED = 16384, LAUNCH_SPEED_X_MIN = 8192, LAUNCH_SPEED_X_MAX = 24576,
	LAUNCH_SPEED_Y_MIN = 32768, LAUNCH_SPEED_Y_MAX = 57344, VIEW_WIDTH = width,
	SLIDE_ACCEL = 2048, FALL_SPEED = 32768, THROW_SPEED_MIN = 16384, THROW_SPEED_MAX = 40960,
	FALL_ACCEL = 8192, coinSpeed = 49152, gravity = 8192, maxFallSpeed = 57344,
	projectileGravity = 4096, hudTargetX = 200, hudFlySpeed = 65536, riseSpeed = -16384,
	walkSpeed = 16384, steerSpeed = 16384, knockUpSpeed = -40960, altKnockUpSpeed = -32768,
	defaultRange = 24576, edgeMargin = 4096, forwardOffset = 8192, speedNormal = 16384,
	speedKind61 = 12288, speedKind26 = 12288, speedKind55 = 20480, speedThreshold = 4096,
	sizeM = 24576, sizeN = 16384, sizeO = 1638, pathSpeed = 28672, sizeZ = -77824, nodeSpeed = 24576,
	sizeBf = 40960, sizeBk = 8192, homingSpeed = 61440, slideSpeed = 32768, riseStep = 2048,
	riseLimit = 32768;

    /**
     * Sole source of the screen width; VIEW_WIDTH, panelWidth, centerX and
     * ScreenMetrics.screenWidth all follow it, because they are computed from width at
     * initialization rather than fixed at compile time.
     */
    static int initWidth() {
        return 240;
    }

    /**
     * Sole source of the screen height; centerY, every heightMinus field and the midHeight fields
     * follow it, so 320 gives centerY 160, heightMinus40 280 and boxTop 210.
     */
    static int initHeight() {
        return 320;
    }

    /**
     * Returns 16*3072 = 49152 and is called from the value49152 initializer.
     */
    static int initValue49152() {
        return 16 * 3072;
    }

    /**
     * Same result as initValue49152 but feeds a separate field, so either value can be retuned
     * without moving the other; the same holds for every repeated value below.
     */
    static int initValue49152Second() {
        return 16 * 3072;
    }

    /**
     * 16*2304 = 36864, shared by four separate initializers.
     */
    static int initValue36864() {
        return 16 * 2304;
    }

    static int initValue36864Second() {
        return 16 * 2304;
    }

    static int initValue6144() {
        return 6144;
    }

    static int initValue24576() {
        return 24576;
    }

    static int initValue16384() {
        return 16384;
    }

    /**
     * 1638 is the smallest value in the large-number group, below the 2048 returned further down.
     */
    static int initValue1638() {
        return 1638;
    }

    static int initValue28672() {
        return 28672;
    }

    static int initValue20480() {
        return 20480;
    }

    static int initValue36864Third() {
        return 16 * 2304;
    }

    static int initValue11520() {
        return 11520;
    }

    /**
     * 16 << 11 shifts sixteen left by eleven bits, the same as 16*2048 = 32768.
     */
    static int initValue32768() {
        return 16 << 11 /* 32768 */;
    }

    static int initValue28672Second() {
        return 28672;
    }

    static int initValue20480Second() {
        return 20480;
    }

    static int initValue2048() {
        return 2048;
    }

    /**
     * 16*2560 = 40960.
     */
    static int initValue40960() {
        return 16 * 2560;
    }

    /**
     * -16*4864 = -77824; like every initValueMinus method, it returns a negative number, so the
     * field holds the sign itself.
     */
    static int initValueMinus77824() {
        return -16 * 4864;
    }

    /**
     * -16*7680 = -122880, the largest magnitude among the negative values.
     */
    static int initValueMinus122880() {
        return -16 * 7680;
    }

    static int initValue20480Third() {
        return 20480;
    }

    static int initValue8192() {
        return 8192;
    }

    static int initValue36864Fourth() {
        return 16 * 2304;
    }

    static int initValue16384Second() {
        return 16384;
    }

    /**
     * -16*6400 = -102400.
     */
    static int initValueMinus102400() {
        return -16 * 6400;
    }

    /**
     * -16*5120 = -81920, the negative of what initValue81920 returns.
     */
    static int initValueMinus81920() {
        return -16 * 5120;
    }

    static int initValue24576Second() {
        return 24576;
    }

    static int initValue8192Second() {
        return 8192;
    }

    static int initValue32768Second() {
        return 16 << 11 /* 32768 */;
    }

    static int initValue4096() {
        return 4096;
    }

    static int initValue20480Fourth() {
        return 20480;
    }

    static int initValue2048Second() {
        return 2048;
    }

    static int initValue28672Third() {
        return 28672;
    }

    /**
     * 7680 is half of 15360.
     */
    static int initValue7680() {
        return 7680;
    }

    static int initValue49152Third() {
        return 16 * 3072;
    }

    static int initValue9728() {
        return 9728;
    }

    static int initValue24576Third() {
        return 24576;
    }

    /**
     * 16*2816 = 45056.
     */
    static int initValue45056() {
        return 16 * 2816;
    }

    static int initValue2048Third() {
        return 2048;
    }

    static int initValue1024() {
        return 1024;
    }

    static int initValue24576Fourth() {
        return 24576;
    }

    static int initValue24576Fifth() {
        return 24576;
    }

    static int initValue20480Fifth() {
        return 20480;
    }

    static int initValue20480Sixth() {
        return 20480;
    }

    static int initValue20480Seventh() {
        return 20480;
    }

    static int initValue8192Third() {
        return 8192;
    }

    static int initValue8192Fourth() {
        return 8192;
    }

    static int initValue8192Fifth() {
        return 8192;
    }

    /**
     * 16*3840 = 61440, shared with initValue61440Second.
     */
    static int initValue61440() {
        return 16 * 3840;
    }

    static int initValue20480Eighth() {
        return 20480;
    }

    static int initValue40960Second() {
        return 16 * 2560;
    }

    static int initValue2048Fourth() {
        return 2048;
    }

    static int initValueMinus16384() {
        return -16384;
    }

    static int initValue12288() {
        return 12288;
    }

    /**
     * 16*5120 = 81920, the same magnitude as initValueMinus81920 with the opposite sign.
     */
    static int initValue81920() {
        return 16 * 5120;
    }

    static int initValue8192Sixth() {
        return 8192;
    }

    static int initValue12288Second() {
        return 12288;
    }

    static int initValue24576Sixth() {
        return 24576;
    }

    static int initValue40960Third() {
        return 16 * 2560;
    }

    /**
     * 16*3584 = 57344, shared with initValue57344Second.
     */
    static int initValue57344() {
        return 16 * 3584;
    }

    static int initValue8192Seventh() {
        return 8192;
    }

    static int initValue57344Second() {
        return 16 * 3584;
    }

    static int initValue12288Third() {
        return 12288;
    }

    /**
     * -4096 is shared with initValueMinus4096Second, and each backs its own field.
     */
    static int initValueMinus4096() {
        return -4096;
    }

    static int initValue49152Fourth() {
        return 16 * 3072;
    }

    static int initValue4096Second() {
        return 4096;
    }

    static int initValue20480Ninth() {
        return 20480;
    }

    static int initValue61440Second() {
        return 16 * 3840;
    }

    static int initValue81920Second() {
        return 16 * 5120;
    }

    /**
     * 16 << 12 = 65536, one shift further than the 32768 initializers, so it is twice their value.
     */
    static int initValue65536() {
        return 16 << 12 /* 65536 */;
    }

    static int initValue16384Third() {
        return 16384;
    }

    static int initValue12288Fourth() {
        return 12288;
    }

    /**
     * -8192 and the neighbouring -12288 and -4096 are plain negative literals with no
     * multiplication.
     */
    static int initValueMinus8192() {
        return -8192;
    }

    static int initValueMinus4096Second() {
        return -4096;
    }

    static int initValue8192Eighth() {
        return 8192;
    }

    static int initValueMinus12288() {
        return -12288;
    }

    static int initValue12288Fifth() {
        return 12288;
    }

    static int initValue16384Fourth() {
        return 16384;
    }

    static int initValue16384Fifth() {
        return 16384;
    }

    /**
     * From here the initializers return the small counts 3 to 6 and 27 to 31 instead of the large
     * values above.
     */
    static int initValue3() {
        return 3;
    }

    static int initValue4() {
        return 4;
    }

    static int initValue5() {
        return 5;
    }

    static int initValue6() {
        return 6;
    }

    /**
     * value27 to value31 form a consecutive run of five, one per method.
     */
    static int initValue27() {
        return 27;
    }

    static int initValue28() {
        return 28;
    }

    static int initValue29() {
        return 29;
    }

    static int initValue30() {
        return 30;
    }

    static int initValue31() {
        return 31;
    }
}
