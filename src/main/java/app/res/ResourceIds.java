/*
 * Holds fixed integer ids in nested holder classes, one per kind: attributes, views, drawables,
 * layouts, raw, strings, menus, bools and dimens. StyleableIds adds int arrays of attribute ids,
 * plus index constants that name positions in those arrays. Each array mixes platform ids from
 * android.R.attr with AttrIds constants and bare literals. Each holder has a private constructor
 * and only static members, so its constants are read directly as ResourceIds.Holder.name. Each int
 * is a compile-time constant, so code that reads one has the value copied in when that code is
 * compiled.
 */
package app.res;

/**
 * Contains only nested classes and a private constructor; ResourceIds itself carries no values.
 */
public final class ResourceIds {

  /**
   * Private, so no instance of the outer holder can be created from other classes.
   */
  private ResourceIds() {
  }

  /**
   * Attribute ids. Several of these are entries of the StyleableIds arrays below.
   */
  public static final class AttrIds {
    /**
     * Referenced by StyleableIds.ColorStateListItem at index 3, next to the platform alpha at
     * index 1.
     */
    public static final int alpha = 2130968622;
    /**
     * AttrIds.font is entry 5 of FontFamilyFont, so FontFamilyFont_font (5) selects it, while
     * FontFamilyFont_android_font (0) selects the platform attribute.
     */
    public static final int font = 2130968747;
    /**
     * fontProviderAuthority through fontProviderQuery fill the first six FontFamily entries in
     * this same order. The array lists them by name, so reordering these declarations does not
     * reorder the array.
     */
    public static final int fontProviderAuthority = 2130968749;
    public static final int fontProviderCerts = 2130968750;
    public static final int fontProviderFetchStrategy = 2130968751;
    public static final int fontProviderFetchTimeout = 2130968752;
    public static final int fontProviderPackage = 2130968753;
    public static final int fontProviderQuery = 2130968754;
    public static final int fontStyle = 2130968756;
    public static final int fontVariationSettings = 2130968757;
    /**
     * fontWeight comes after fontVariationSettings in FontFamilyFont, so FontFamilyFont_fontWeight
     * is 8, while the platform fontWeight sits at 1.
     */
    public static final int fontWeight = 2130968758;
    /**
     * Last entry of FontFamilyFont, selected by FontFamilyFont_ttcIndex, which is 9.
     */
    public static final int ttcIndex = 2130968984;

    /**
     * Private, so the holder cannot be instantiated from other classes.
     */
    private AttrIds() {
    }
  }

  /**
   * The view id values ascend in declaration order, from viewIdA lowest to viewIdUpperB highest,
   * though they are not consecutive.
   */
  public static final class ViewIds {
    public static final int viewIdA = 2131296303;
    public static final int viewIdB = 2131296305;
    public static final int viewIdC = 2131296307;
    public static final int viewIdD = 2131296317;
    public static final int viewIdE = 2131296318;
    public static final int viewIdF = 2131296326;
    public static final int viewIdG = 2131296328;
    public static final int viewIdH = 2131296356;
    public static final int viewIdI = 2131296394;
    public static final int viewIdJ = 2131296404;
    public static final int viewIdK = 2131296406;
    public static final int viewIdL = 2131296410;
    public static final int viewIdM = 2131296411;
    public static final int viewIdN = 2131296423;
    public static final int viewIdO = 2131296424;
    public static final int viewIdP = 2131296500;
    public static final int viewIdQ = 2131296501;
    public static final int viewIdR = 2131296502;
    public static final int viewIdS = 2131296503;
    public static final int viewIdT = 2131296527;
    public static final int viewIdU = 2131296528;
    public static final int viewIdV = 2131296579;
    public static final int viewIdW = 2131296580;
    public static final int viewIdX = 2131296581;
    public static final int viewIdY = 2131296583;
    public static final int viewIdZ = 2131296585;

    /**
     * viewIdUpperA and viewIdUpperB continue after viewIdZ with larger values.
     */
    public static final int viewIdUpperA = 2131296614;
    public static final int viewIdUpperB = 2131296619;

    private ViewIds() {
    }
  }

  /**
   * Twelve drawable ids, drawableIdA to drawableIdL, whose values are consecutive integers, each
   * one more than the previous.
   */
  public static final class DrawableIds {
    public static final int drawableIdA = 2131231098;
    public static final int drawableIdB = 2131231099;
    public static final int drawableIdC = 2131231100;
    public static final int drawableIdD = 2131231101;
    public static final int drawableIdE = 2131231102;
    public static final int drawableIdF = 2131231103;
    public static final int drawableIdG = 2131231104;
    public static final int drawableIdH = 2131231105;
    public static final int drawableIdI = 2131231106;
    public static final int drawableIdJ = 2131231107;
    public static final int drawableIdK = 2131231108;
    public static final int drawableIdL = 2131231109;

    private DrawableIds() {
    }
  }

  /**
   * Holds a single layout id; Java allows the constructor to be declared before it.
   */
  public static final class LayoutIds {

    private LayoutIds() {
    }

    public static final int layoutIdA = 2131361801;
  }

  /**
   * Holds a single raw id.
   */
  public static final class RawIds {

    private RawIds() {
    }

    public static final int rawIdA = 2131624128;
  }

  /**
   * Seven string ids. stringIdA through stringIdE lie close together, and stringIdF and stringIdG
   * form a separate consecutive pair.
   */
  public static final class StringIds {
    public static final int stringIdA = 2131689749;
    public static final int stringIdB = 2131689750;
    public static final int stringIdC = 2131689752;
    public static final int stringIdD = 2131689755;
    public static final int stringIdE = 2131689757;
    public static final int stringIdF = 2131689881;
    public static final int stringIdG = 2131689882;

    private StringIds() {
    }
  }

  /**
   * Six menu ids in three consecutive pairs: A and B, C and D, E and F.
   */
  public static final class MenuIds {
    public static final int menuIdA = 2131492918;
    public static final int menuIdB = 2131492919;
    public static final int menuIdC = 2131492926;
    public static final int menuIdD = 2131492927;
    public static final int menuIdE = 2131492931;
    public static final int menuIdF = 2131492932;

    private MenuIds() {
    }
  }

  /**
   * Four bool ids, of which only boolIdA and boolIdB are consecutive.
   */
  public static final class BoolIds {
    public static final int boolIdA = 2131099747;
    public static final int boolIdB = 2131099748;
    public static final int boolIdC = 2131099764;
    public static final int boolIdD = 2131099771;

    private BoolIds() {
    }
  }

  /**
   * Twenty-two dimen ids in two consecutive runs: dimenIdA to dimenIdG, then dimenIdH to dimenIdV.
   */
  public static final class DimenIds {
    public static final int dimenIdA = 2131165270;
    public static final int dimenIdB = 2131165271;
    public static final int dimenIdC = 2131165272;
    public static final int dimenIdD = 2131165273;
    public static final int dimenIdE = 2131165274;
    public static final int dimenIdF = 2131165275;
    public static final int dimenIdG = 2131165276;
    public static final int dimenIdH = 2131165323;
    public static final int dimenIdI = 2131165324;
    public static final int dimenIdJ = 2131165325;
    public static final int dimenIdK = 2131165326;
    public static final int dimenIdL = 2131165327;
    public static final int dimenIdM = 2131165328;
    public static final int dimenIdN = 2131165329;
    public static final int dimenIdO = 2131165330;
    public static final int dimenIdP = 2131165331;
    public static final int dimenIdQ = 2131165332;
    public static final int dimenIdR = 2131165333;
    public static final int dimenIdS = 2131165334;
    public static final int dimenIdT = 2131165335;
    public static final int dimenIdU = 2131165336;
    public static final int dimenIdV = 2131165337;

    private DimenIds() {
    }
  }

  /**
   * Index constants are positions into the matching array below. For example,
   * FontFamily_fontProviderCerts selects the second entry of FontFamily, AttrIds.fontProviderCerts.
   * An index must stay below its array's length, or the lookup fails.
   */
  public static final class StyleableIds {
    /**
     * GradientColor_android_startColor to GradientColor_android_endY index the 12 entries of
     * GradientColor.
     */
    public static final int GradientColor_android_startColor = 0;
    /**
     * In each array shown, indices named with android_ select android.R.attr entries. Every
     * GradientColor entry is one, so its indices run 0 to 11 with no gaps.
     */
    public static final int GradientColor_android_endColor = 1;
    public static final int GradientColor_android_type = 2;
    public static final int GradientColor_android_centerX = 3;
    public static final int GradientColor_android_centerY = 4;
    public static final int GradientColor_android_gradientRadius = 5;
    public static final int GradientColor_android_tileMode = 6;
    public static final int GradientColor_android_centerColor = 7;
    public static final int GradientColor_android_startX = 8;
    public static final int GradientColor_android_startY = 9;
    public static final int GradientColor_android_endX = 10;
    public static final int GradientColor_android_endY = 11;
    /**
     * GradientColorItem_android_color and GradientColorItem_android_offset index the two entries of
     * GradientColorItem.
     */
    public static final int GradientColorItem_android_color = 0;
    /**
     * GradientColorItem_android_offset (1) selects android.R.attr.offset; a value of 2 or more
     * would fall outside the two-entry array.
     */
    public static final int GradientColorItem_android_offset = 1;
    /**
     * ColorStateListItem_android_color to ColorStateListItem_lStar index the five entries of
     * ColorStateListItem.
     */
    public static final int ColorStateListItem_android_color = 0;
    /**
     * ColorStateListItem holds alpha twice. This index (1) selects android.R.attr.alpha, while
     * ColorStateListItem_alpha (3) selects AttrIds.alpha.
     */
    public static final int ColorStateListItem_android_alpha = 1;
    public static final int ColorStateListItem_android_lStar = 2;
    public static final int ColorStateListItem_alpha = 3;
    /**
     * Selects the fifth entry, the literal with no AttrIds constant, not android.R.attr.lStar at
     * index 2.
     */
    public static final int ColorStateListItem_lStar = 4;
    /**
     * FontFamily_fontProviderAuthority to FontFamily_fontProviderSystemFontFamily index the seven
     * entries of FontFamily.
     */
    public static final int FontFamily_fontProviderAuthority = 0;
    public static final int FontFamily_fontProviderCerts = 1;
    public static final int FontFamily_fontProviderFetchStrategy = 2;
    public static final int FontFamily_fontProviderFetchTimeout = 3;
    public static final int FontFamily_fontProviderPackage = 4;
    public static final int FontFamily_fontProviderQuery = 5;
    /**
     * Index 6 selects the seventh FontFamily entry, the literal. The array has exactly seven
     * entries, so 6 is the highest valid index.
     */
    public static final int FontFamily_fontProviderSystemFontFamily = 6;
    /**
     * FontFamilyFont_android_font to FontFamilyFont_ttcIndex index the ten entries of
     * FontFamilyFont.
     */
    public static final int FontFamilyFont_android_font = 0;
    /**
     * The platform entries run font, fontWeight, fontStyle, ttcIndex, fontVariationSettings. That
     * differs from the order of the AttrIds entries at 5 to 9, so each index must be read from
     * this list rather than inferred by offset.
     */
    public static final int FontFamilyFont_android_fontWeight = 1;
    public static final int FontFamilyFont_android_fontStyle = 2;
    public static final int FontFamilyFont_android_ttcIndex = 3;
    public static final int FontFamilyFont_android_fontVariationSettings = 4;
    /**
     * Indices 5 to 9 follow the AttrIds order: font, fontStyle, fontVariationSettings, fontWeight,
     * ttcIndex. Adding 5 to a platform index therefore fails: fontWeight is 1 among the platform
     * entries but 8 here, not 6.
     */
    public static final int FontFamilyFont_font = 5;
    public static final int FontFamilyFont_fontStyle = 6;
    public static final int FontFamilyFont_fontVariationSettings = 7;
    public static final int FontFamilyFont_fontWeight = 8;
    public static final int FontFamilyFont_ttcIndex = 9;
    /**
     * Five entries: the platform attributes color, alpha and lStar, then AttrIds.alpha and a
     * literal id, matching indices 0 to 4 above.
     */
    public static final int[] ColorStateListItem = new int[]{
        android.R.attr.color, android.R.attr.alpha, android.R.attr.lStar, AttrIds.alpha,
        2130968780};
    /**
     * The first six entries are fontProviderAuthority through fontProviderQuery. The seventh value
     * has no AttrIds constant.
     */
    public static final int[] FontFamily = new int[]{
        AttrIds.fontProviderAuthority, AttrIds.fontProviderCerts, AttrIds.fontProviderFetchStrategy,
        AttrIds.fontProviderFetchTimeout, AttrIds.fontProviderPackage, AttrIds.fontProviderQuery,
        2130968755};
    /**
     * The last five entries are font and fontStyle through ttcIndex, in that order.
     */
    public static final int[] FontFamilyFont = new int[]{
        android.R.attr.font,
        android.R.attr.fontWeight,
        android.R.attr.fontStyle,
        android.R.attr.ttcIndex,
        android.R.attr.fontVariationSettings,
        AttrIds.font,
        AttrIds.fontStyle,
        AttrIds.fontVariationSettings,
        AttrIds.fontWeight,
        AttrIds.ttcIndex
    };
    /**
     * There are 12 entries, matching GradientColor_android_startColor to
     * GradientColor_android_endY. Keep the count and order in step with those constants.
     */
    public static final int[] GradientColor = new int[]{
        android.R.attr.startColor,
        android.R.attr.endColor,
        android.R.attr.type,
        android.R.attr.centerX,
        android.R.attr.centerY,
        android.R.attr.gradientRadius,
        android.R.attr.tileMode,
        android.R.attr.centerColor,
        android.R.attr.startX,
        android.R.attr.startY,
        android.R.attr.endX,
        android.R.attr.endY
    };
    /**
     * The first entry is also the first entry of ColorStateListItem.
     */
    public static final int[] GradientColorItem = new int[]{
        android.R.attr.color, android.R.attr.offset};

    /**
     * Private, so the holder cannot be instantiated from other classes.
     */
    private StyleableIds() {
    }
  }
}
