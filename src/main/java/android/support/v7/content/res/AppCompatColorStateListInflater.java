/*
 * Builds a ColorStateList from a color selector XML document. createFromXml moves to the first
 * start tag and requires it to be "selector". It then hands the parser to inflate, which reads
 * each direct "item" child into one color and one state spec. Item attributes are resolved through
 * the theme when one is given, otherwise through plain resources. The two parallel arrays are
 * appended together through GrowingArrayUtils and copied to exact length before the list is built.
 */
package android.support.v7.content.res;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.appcompat.R;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.Xml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

final class AppCompatColorStateListInflater
{
  /**
   * Throws if the document ends before any element appears, or if the root element is not named
   * selector.
   */
  public static ColorStateList createFromXml(Resources resources, XmlPullParser parser, Resources.Theme theme)
    throws IOException, XmlPullParserException
  {
    AttributeSet attrs = Xml.asAttributeSet(parser);
    int type;
    do
    {
      type = parser.next();
    } while ((type != XmlPullParser.START_TAG) && (type != XmlPullParser.END_DOCUMENT));
    // Reaching the end of the document first means there is no element at all.
    if (type != XmlPullParser.START_TAG)
      throw new XmlPullParserException("No start tag found");
    String name = parser.getName();
    if (!name.equals("selector"))
      throw new XmlPullParserException(parser.getPositionDescription() + ": invalid color state list tag " + name);
    return inflate(resources, parser, attrs, theme);
  }

  private static ColorStateList inflate(Resources resources, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme)
    throws IOException, XmlPullParserException
  {
    // Items must be direct children of the selector, which sits one level deeper than the selector
    // itself.
    int innerDepth = 1 + parser.getDepth();
    // Twenty slots are only a starting capacity; append grows both arrays past that as more items
    // arrive.
    int[][] stateSpecList = new int[20][];
    int[] colorList = new int[stateSpecList.length];
    int listSize = 0;
    while (true)
    {
      int type = parser.next();
      if (type == XmlPullParser.END_DOCUMENT)
        break;
      int depth = parser.getDepth();
      // An end tag shallower than item depth can only be the selector's own closing tag, so the
      // list is complete.
      if ((depth < innerDepth) && (type == XmlPullParser.END_TAG))
        break;
      // Elements nested deeper than item level, or with any other name, are passed over.
      if ((type == XmlPullParser.START_TAG) && (depth <= innerDepth) && (parser.getName().equals("item")))
      {
        TypedArray array;
        if (theme == null)
          array = resources.obtainAttributes(attrs, R.styleable.ColorStateListItem);
        else
          array = theme.obtainStyledAttributes(attrs, R.styleable.ColorStateListItem, 0, 0);
        // An item without a color gets magenta.
        int baseColor = array.getColor(R.styleable.ColorStateListItem_android_color, Color.MAGENTA);
        float alphaMod = 1.0F;
        // android:alpha wins over the app alpha attribute, and the modifier stays 1.0 when neither
        // is present.
        if (array.hasValue(R.styleable.ColorStateListItem_android_alpha))
          alphaMod = array.getFloat(R.styleable.ColorStateListItem_android_alpha, 1.0F);
        else if (array.hasValue(R.styleable.ColorStateListItem_alpha))
          alphaMod = array.getFloat(R.styleable.ColorStateListItem_alpha, 1.0F);
        array.recycle();
        int attributeCount = attrs.getAttributeCount();
        int[] stateSpec = new int[attributeCount];
        int stateCount = 0;
        for (int index = 0; index < attributeCount; index++)
        {
          int stateResId = attrs.getAttributeNameResource(index);
          // skip android:color, android:alpha and app:alpha; everything else is a state
          if ((stateResId != android.R.attr.color) && (stateResId != android.R.attr.alpha) && (stateResId != R.attr.alpha))
          {
            // A state written as false is stored as its negated id, meaning it must be absent;
            // state_pressed="false" becomes minus the state_pressed id.
            if (!attrs.getAttributeBooleanValue(index, false))
              stateResId = -stateResId;
            stateSpec[stateCount++] = stateResId;
          }
        }
        int[] trimmedSpec = StateSet.trimStateSet(stateSpec, stateCount);
        // The modifier scales the existing alpha rather than replacing it: base alpha 200 with a
        // modifier of 0.5 gives round(100.0) = 100.
        colorList = GrowingArrayUtils.append(colorList, listSize, ColorUtils.setAlphaComponent(baseColor, Math.round(alphaMod * Color.alpha(baseColor))));
        stateSpecList = GrowingArrayUtils.append(stateSpecList, listSize, trimmedSpec);
        listSize++;
      }
    }
    // The working arrays may hold spare capacity, so only listSize entries are copied; with no
    // items the list is empty.
    int[] colors = new int[listSize];
    int[][] stateSpecs = new int[listSize][];
    System.arraycopy(colorList, 0, colors, 0, listSize);
    System.arraycopy(stateSpecList, 0, stateSpecs, 0, listSize);
    return new ColorStateList(stateSpecs, colors);
  }
}
