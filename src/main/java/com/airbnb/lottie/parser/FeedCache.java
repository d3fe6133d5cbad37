/*
 * Reads the fields of one polystar shape object from a Lottie JSON stream and builds a
 * PolystarShape from them. The caller must already have entered the object. read consumes
 * name/value pairs until the object has no more and leaves closing it to the caller. Keys not in
 * NAMES are skipped with their values. Any field that does not appear stays null, except hidden,
 * which defaults to false.
 */
package com.airbnb.lottie.parser; // Lottie's package: its parsers are package-private

import android.graphics.PointF;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.model.animatable.AnimatableFloatValue;
import com.airbnb.lottie.model.animatable.AnimatableValue;
import com.airbnb.lottie.model.content.PolystarShape;
import com.airbnb.lottie.parser.moshi.JsonReader;

import java.io.IOException;

abstract class FeedCache {
    /**
     * The order of these keys sets the indices the switch in read matches: "nm" is 0 and "hd" is
     * 9.
     */
    private static final JsonReader.Options NAMES = JsonReader.Options.of("nm", "sy", "pt", "p", "r", "or", "os", "ir", "is", "hd");

    FeedCache() {
    }

    static PolystarShape read(JsonReader reader, LottieComposition composition) throws IOException {
        String name = null;
        PolystarShape.Type type = null;
        AnimatableFloatValue points = null;
        AnimatableValue<PointF, PointF> position = null;
        AnimatableFloatValue rotation = null;
        AnimatableFloatValue innerRadius = null;
        AnimatableFloatValue outerRadius = null;
        AnimatableFloatValue innerRoundedness = null;
        AnimatableFloatValue outerRoundedness = null;
        boolean hidden = false;
        while (reader.hasNext()) {
            switch (reader.selectName(NAMES)) {
                case 0:
                    name = reader.nextString();
                    continue;
                case 1:
                    // The shape type arrives as an integer and is mapped through
                    // PolystarShape.Type.forValue.
                    type = PolystarShape.Type.forValue(reader.nextInt());
                    continue;
                case 2:
                    points = AnimatableValueParser.parseFloat(reader, composition, false);
                    continue;
                case 3:
                    position = AnimatablePathValueParser.parseSplitPath(reader, composition);
                    continue;
                case 4:
                    rotation = AnimatableValueParser.parseFloat(reader, composition, false);
                    continue;
                case 5:
                    // Both radii use the overload without the false flag, while points, rotation
                    // and roundedness pass false so they are not scaled as display lengths.
                    outerRadius = AnimatableValueParser.parseFloat(reader, composition);
                    continue;
                case 6:
                    outerRoundedness = AnimatableValueParser.parseFloat(reader, composition, false);
                    continue;
                case 7:
                    innerRadius = AnimatableValueParser.parseFloat(reader, composition);
                    continue;
                case 8:
                    innerRoundedness = AnimatableValueParser.parseFloat(reader, composition, false);
                    continue;
                case 9:
                    hidden = reader.nextBoolean();
                    continue;
                default:
                    // Unknown keys are skipped together with their values, so new fields in the
                    // JSON do not break parsing.
                    reader.skipName();
                    reader.skipValue();
                    continue;
            }
        }
        // The final constructor argument is always false here.
        return new PolystarShape(name, type, points, position, rotation, innerRadius, outerRadius, innerRoundedness, outerRoundedness, hidden, false);
    }
}
