/*
 * Checks two packaged resources under Robolectric. Every resource named by a nested R class must
 * resolve by name to the same id, and the raw gesture library must tell six drawn strokes apart
 * with a score high enough to act on. The strokes are built from unit shapes that are scaled,
 * moved and wobbled, so recognition cannot rest on position or exact points.
 */
package com.ralteto.android.spotimote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.gesture.Prediction;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {

	/** aapt keeps the ids pinned by public.xml: every packaged resource has its R.java id. */
	@Test
	public void packagedResourcesHaveTheirRJavaIds() throws Exception {
		Resources resources = RuntimeEnvironment.getApplication().getResources();
		int found = 0;
		for (Class<?> type : R.class.getClasses()) {
			// styleable holds int arrays and attribute indexes rather than resource ids, so
			// getIdentifier has nothing to match there.
			if (type.getSimpleName().equals("styleable"))
				continue;
			for (Field field : type.getFields()) {
				String name = field.getName();
				int id = resources.getIdentifier(name, type.getSimpleName(), "com.ralteto.android.spotimote");
				// getIdentifier gives 0 when no resource of that name and type is packaged, and
				// such fields are not compared.
				if (id != 0) {
					assertEquals(type.getSimpleName() + "/" + name, field.getInt(null), id);
					found++;
				}
			}
		}
		// The count keeps a lookup that finds nothing from passing the test.
		assertTrue(found > 400);
	}

	/** A stroke drawn by the user, here anywhere on the screen and at any size, with a little wobble. */
	private static Gesture stroke(float x, float y, float size, float[] shape) {
		ArrayList<GesturePoint> points = new ArrayList<GesturePoint>();
		for (int i = 0; i < shape.length; i += 2) {
			// i steps by 2, so i % 4 alternates between 0 and 2 and the points lean by plus, then
			// minus, 1% of the size: 1.5 pixels at size 150.
			float wobble = (i % 4 == 0 ? 1 : -1) * size * 0.01f;
			// Times step by 16 per point, since i = 0, 2, 4 gives 0, 16, 32.
			points.add(new GesturePoint(x + size * shape[i] + wobble, y + size * shape[i + 1] - wobble, i * 8));
		}
		Gesture gesture = new Gesture();
		gesture.addStroke(new GestureStroke(points));
		return gesture;
	}

	private static float[] path(int count, java.util.function.IntFunction<float[]> point) {
		float[] shape = new float[count * 2];
		// Packs count (x, y) pairs from the function into one flat array, with x at 2i and y at 2i
		// + 1.
		for (int i = 0; i < count; i++) {
			System.arraycopy(point.apply(i), 0, shape, i * 2, 2);
		}
		return shape;
	}

	@Test
	public void gesturesAreToldApart() {
		GestureLibrary library = GestureLibraries.fromRawResource(RuntimeEnvironment.getApplication(), R.raw.gestures);
		assertTrue(library.load());
		// Swipes sideways arc like a thumb's; the library tells a straight line's direction only up
		// to a quarter turn.
		float[][] shapes = {
			path(15, i -> new float[] { 0, 1 - i / 14f }),
			path(15, i -> new float[] { 0, i / 14f }),
			path(15, i -> new float[] { i / 14f, -0.25f * (float) Math.sin(Math.PI * i / 14) }),
			path(15, i -> new float[] { 1 - i / 14f, -0.25f * (float) Math.sin(Math.PI * i / 14) }),
			path(25, i -> new float[] { (float) Math.cos(-Math.PI / 2 + Math.PI * i / 12), (float) Math.sin(-Math.PI / 2 + Math.PI * i / 12) }),
			path(5, i -> new float[] { i / 4f, (i % 2) * 0.4f }),
		};
		// The names line up with the shapes: screen y grows downward, so the first line goes up
		// and the second down; next and previous are arcs to the right and left that bulge upward;
		// repeat is a full circle starting at the top; shuffle is a zigzag.
		String[] names = { "VolumeUp", "VolumeDown", "NextTrack", "PreviousTrack", "Repeat", "Shuffle" };
		for (int i = 0; i < names.length; i++) {
			// Each stroke gets its own place and size, from (40, 300) at size 150 for i = 0 to
			// (190, 200) at size 350 for i = 5.
			ArrayList<Prediction> predictions = library.recognize(stroke(40 + 30 * i, 300 - 20 * i, 150 + 40 * i, shapes[i]));
			assertEquals(names[i], predictions.get(0).name);
			// StateFragment acts only above 4.
			assertTrue(names[i] + " " + predictions.get(0).score, predictions.get(0).score > 4);
		}
	}
}
