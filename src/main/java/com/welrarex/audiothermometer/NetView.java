/*
 * Draws a vertical stack of gauges for a temperature estimate: a rounded box with the reading, one
 * or two bar panels, four circular line plots, and a small needle dot. updateBuffers copies fresh
 * samples, ring values and two estimate parameters out of caller-supplied FloatBuffers and
 * schedules a redraw. onDraw then derives a temperature and an 80% interval from those parameters,
 * using a normal model on [0,1] reflected at both ends, and sizes every element in proportion to
 * the view height. The upgraded flag, set by setUpgrade, adds a density panel and shows unrounded
 * values with the interval.
 */
package com.welrarex.audiothermometer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.nio.FloatBuffer;

import static java.lang.Math.exp;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.sqrt;

public class NetView extends View {
	private Paint outlinePaint, blackPaint, fillPaint, whitePaint, labelPaint;
	private Rect textBounds = new Rect();
	/**
	 * Used as the width-to-height ratio of the top box and of every bar panel.
	 */
	float goldenRatio = (float)((Math.sqrt(5)+1)/2) ,
			goldenRatioMinusOne = (float)(goldenRatio-1.0);
	/**
	 * Pixel sizes recomputed at the start of every onDraw from the current view height, so they
	 * are stale until the first draw.
	 */
	float gaugeHeight, barHeight, circleSize, gap, barWidth, margin, lastMargin;
	boolean upgraded = false, usesFahrenheit;
	static int ringCount = 2;
	/**
	 * Two rows are read from the rings buffer in order, 8 floats then 6; only the 8-value row is
	 * drawn, as the bar graph.
	 */
	static int[] ringSizes = {8, 6};
	/**
	 * Each sample array holds 200 points per drawn line: signal 200 for 1 line, treble 800 for 4,
	 * mid 1400 for 7, bass 2400 for 12, matching the ring line counts in onDraw.
	 */
	private float[] signalSamples, bassSamples, midSamples, trebleSamples, parameters;
	private float[][] ringValues;
	private Path path;
	private float position, needleFraction;

	public NetView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}
	// Numerical approximation of the error function
	public static double erf(double x) {
		// y falls from 1 toward 0 as |x| grows; the polynomial in y inside exp, subtracted from 1,
		// gives the value for non-negative x.
		double y = 1.0 / (1.0 + 0.5 * Math.abs(x));
		double ans = 1 - y * Math.exp(-x * x - 1.26551223 + y * (1.00002368 + y * (
						0.37409196 + y * (0.09678418 + y * (-0.18628806 + y * (
								0.27886807 + y * (-1.13520398 + y * (1.48851587 + y * (-0.82215223 +
										y * (0.17087277)))))))))   );
		// erf is odd, so negative inputs reuse the |x| result with its sign flipped.
		return x >= 0 ? ans : -ans;
	}
	/**
	 * Shifts the baseline down by half the measured text height so that y lands near the vertical
	 * middle of the glyphs; textBounds is reused across calls.
	 */
	private void drawCenteredText(Canvas canvas, Paint p, String text, float x, float y) {
		p.setTextAlign(Paint.Align.CENTER);
		p.getTextBounds(text, 0, text.length(), textBounds);
		canvas.drawText(text, x, y + 0.5f * textBounds.height(), p);
	}
	/**
	 * Runs once from the constructor. Array lengths set here must match what updateBuffers reads,
	 * because FloatBuffer.get with a length throws when fewer floats remain.
	 */
	private void initPaints() {
		outlinePaint = new Paint();
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		outlinePaint.setStrokeWidth(4);
		outlinePaint.setColor(getResources().getColor(R.color.colorPrimaryDark));

		blackPaint = new Paint();
		blackPaint.setStyle(Paint.Style.STROKE);
		blackPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		blackPaint.setStrokeWidth(2);
		blackPaint.setColor(getResources().getColor(R.color.colorText));

		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setColor(getResources().getColor(R.color.colorText));

		whitePaint = new Paint();
		whitePaint.setStyle(Paint.Style.FILL);
		whitePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		whitePaint.setColor(getResources().getColor(R.color.colorPrimaryDark));

		labelPaint = new Paint();
		labelPaint.setStyle(Paint.Style.FILL);
		labelPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		labelPaint.setColor(getResources().getColor(R.color.colorText));
		labelPaint.setTextSize(200);

		path = new Path();

		int numSignalPoints = 200;
		int numTranscriptPoints = 32765;
		// Each displayed count is min(200, n), so every line ends up with exactly 200 points
		// whatever the larger n.
		int numTranscriptPointsDisplayed = Math.min(numSignalPoints, numTranscriptPoints);
		int numNetTranscriptPoints = 4092;
		int numNetTranscriptPointsDisplayed = Math.min(numSignalPoints, numNetTranscriptPoints);
		int numNetworkPoints = 508;
		int numNetworkPointsDisplayed = Math.min(numSignalPoints, numNetworkPoints);

		signalSamples = new float[numSignalPoints];
		trebleSamples = new float[numTranscriptPointsDisplayed * 4];
		midSamples = new float[numNetTranscriptPointsDisplayed * 7];
		bassSamples = new float[numNetworkPointsDisplayed * 12];
		ringValues = new float[ringCount][];
		for(int ring = 0; ring < ringCount; ring++)
			ringValues[ring] = new float[ringSizes[ring]];
		parameters = new float[2];
		// -1 in parameters[0] means there is no estimate yet; onDraw tests for it and
		// updateBuffers overwrites it.
		parameters[0] = -1;
		loadPreferences();
	}
	/**
	 * Combines erf and exponential terms at mean-2, mean-1, mean and mean+1 and divides by the
	 * same erf difference that gaussianDensity uses as its normaliser; onDraw uses the result as
	 * the temperature fraction, where 0 and 1 map to 0 and 100 °C.
	 */
	double cutoffIntegral(float mean, float std_dev) {
		double integral_a;
		integral_a = -(erf((mean - 2)/(sqrt(2) * std_dev))*(mean - 2)) + 2*(mean - 1)*erf((mean - 1)/(sqrt(2) * std_dev)) + mean*(-2*erf(mean/(sqrt(2) * std_dev)) + erf((mean + 1)/(sqrt(2) * std_dev)));
		double integral_b;
		integral_b = (sqrt(0.6366197723675814) * std_dev)*(-exp(-(mean - 2)*(mean - 2)/(2.0*std_dev*std_dev)) + 2*exp(-(mean - 1)*(mean - 1)/(2.0*std_dev*std_dev)) - 2*exp(-mean*mean/(2.0*std_dev*std_dev)) + exp(-(mean + 1)*(mean + 1)/(2.0*std_dev*std_dev)));
		double integral_c = -erf((mean - 2)/(sqrt(2) * std_dev)) + erf((mean + 1)/(sqrt(2) * std_dev));
		return (-(integral_a+integral_b))/ integral_c;
	}
	float square(float x) {return x*x;}

	/**
	 * Fills pdf with 1000 bins of width 0.001 over [0,1], each holding the density at its centre
	 * times 0.001. It then peels off whichever end bin is currently smaller until no more than
	 * confidence remains, so the interval keeps the densest part; with mean 0.5 and a small std
	 * both ends shrink evenly.
	 */
	void computeCutoffs(float confidence, float mean, float std) {
		int binCount = 1000;
		for(int i = 0; i < binCount; i++) {
			float x = (i + 0.5f) * 0.001f;
			float density = gaussianDensity(x, mean, std);
			pdf[i] = density * 0.001f;
		}
		float probabilityRemaining = 1;
		int left = 0, right = binCount - 1;
		for(;probabilityRemaining > confidence;) {
			if(pdf[left] > pdf[right])
				probabilityRemaining -= pdf[right--];
			else
				probabilityRemaining -= pdf[left++];
		}
		// Bounds are bin centres, such as bin 100 giving 0.1005; an end that was never trimmed
		// snaps to 0 or 1, so a very wide distribution yields the full range.
		cutoffLow = (left + 0.5f) * 0.001f;
		cutoffHigh = (right + 0.5f) * 0.001f;
		if(left == 0)
			cutoffLow = 0;
		if(right == binCount - 1)
			cutoffHigh = 1;
	}
	/**
	 * Sums normal bells centred at mean, at its mirror 2-mean about 1 and at its mirror -mean
	 * about 0, so mass spilling past either end is folded back inside; the erf difference in the
	 * denominator normalises the sum.
	 */
	float gaussianDensity(float x, float mean, float std) {
		return (float)((1*sqrt(0.6366197723675814)) * (exp((-1*square(mean - x))/(2.0*square(std))) + exp((-1*square(-2 + mean + x))/(2.0*square(std))) + exp((-1*square(x + (mean)))/(2.0*square(std))))/(std*(-erf((-2 + mean)/(sqrt(2)*std)) + erf((1 + mean)/(sqrt(2)*std)))));
	}
	public void loadPreferences() {
		// The cast requires the view's context to be an Activity, otherwise it throws
		// ClassCastException; postInvalidate makes a unit change show on the next frame.
		SharedPreferences sharedPref = ((Activity) getContext()).getPreferences(Context.MODE_PRIVATE);
		usesFahrenheit = sharedPref.getBoolean("usesFahrenheit", false);
		postInvalidate();
	}
	/**
	 * Draws one stem and dot per value, clamped to [-1,1], at the centres of equal columns; with 8
	 * values and barWidth 160 the stems sit at offsets 10, 30, …, 150, and a value of 1 reaches
	 * the top edge.
	 */
	void drawBarGraph(Canvas canvas, float x, float y, float[] values) {
		canvas.drawRect(x - barWidth/2, y - barHeight/2, x+barWidth/2, y+barHeight/2, whitePaint);
		for(int i = 0; i < values.length; i++) {
			float dx = (i + 0.5f)*barWidth/values.length;
			float value = max(-1, min(1, values[i]));
			float dy = value * barHeight/2;
			canvas.drawLine(x - barWidth/2 + dx, y, x - barWidth/2 + dx, y - dy, blackPaint);
			canvas.drawCircle(x - barWidth/2 + dx, y - dy, 3, fillPaint);
		}
		canvas.drawLine(x - barWidth/2, y, x + barWidth/2, y, blackPaint);
		canvas.drawRect(x - barWidth/2, y - barHeight/2, x+barWidth/2, y+barHeight/2, outlinePaint);
	}
	/**
	 * values holds ringLines rows of values.length/ringLines points. Each row is drawn as a
	 * polyline across the circle in unit coordinates, clipped to the unit circle and then scaled
	 * by the radius with y flipped for screen space.
	 */
	void drawRingGraph(Canvas canvas, float x, float y, float[] values, int ringLines) {
		float radius = 0.5f * circleSize;
		canvas.drawCircle(x, y, radius, whitePaint);
		int radialLines = values.length/ringLines;
		for (int ring = 0; ring < ringLines; ring++) {
			// Rows are spaced evenly inside (-1,1); with 4 rows the baselines sit at -0.6, -0.2,
			// 0.2 and 0.6.
			float depth = -1 + (ring + 1)*2.0f/(ringLines + 1);
			boolean continueMoving = false;
			for(int radial = 0; radial < radialLines - 1; radial++) {
				boolean drawEnd = true;
				boolean left = continueMoving == false && radial != 0;
				float x3 = -1 + radial * 2.0f / (radialLines - 1);
				boolean lastSegment = radial == radialLines - 2;
				float x4 = -1 + (radial+1) * 2.0f / (radialLines - 1);
				// A value of ±1 moves a point by 1/(ringLines+1), half the gap between
				// neighbouring baselines.
				float y3 = depth + values[ring*radialLines + radial]/(ringLines+1);
				float y4 = depth + values[ring*radialLines + radial+1]/(ringLines+1);
				boolean p3In = x3*x3 + y3*y3 < 1;
				boolean p4In = x4*x4 + y4*y4 < 1;
				// clip the segment to the unit circle, skipping it when it lies fully outside
				if(!p3In || !p4In) {
					float dx = x4 - x3;
					float dy = y4 - y3;
					float lineLength = (float) sqrt(dx * dx + dy * dy);
					dx /= lineLength;
					dy /= lineLength;
					// With dx, dy now a unit direction, along is the projection of the start point
					// on it, so -along is the distance from the start to the point nearest the
					// centre.
					float along = x3 * dx + y3 * dy;
					if(!p3In && !p4In) {
						float closestX = x3 - dx * along;
						float closestY = y3 - dy * along;
						if(closestX*closestX + closestY*closestY > 1) {
							continueMoving = true;
							continue;
						}
					}
					float distanceToClosest = -along;
					// cross is the line's distance from the centre, so sqrt(1 - cross²) is the
					// half-chord, and the circle is crossed at -along minus and plus that
					// half-chord.
					float cross = x3 * dy - y3 * dx;
					float distanceFromMidToLine = (float)sqrt(1 - cross*cross);
					float crossingBefore = distanceToClosest - distanceFromMidToLine;
					float crossingAfter = distanceToClosest + distanceFromMidToLine;
					// Both crossings lie beyond one end of the segment, so nothing of it is inside
					// the circle.
					if(crossingBefore > lineLength || crossingAfter < 0) {
						continueMoving = true;
						continue;
					}
					// Crossings are clamped to the segment; an exit in mid-segment clears drawEnd
					// unless this is the row's last segment.
					if(crossingBefore < 0)
						crossingBefore = 0;
					if(crossingAfter > lineLength) {
						crossingAfter = lineLength;
						drawEnd = lastSegment;
					}
					x4 = x3 + dx * crossingAfter;
					y4 = y3 + dy * crossingAfter;
					x3 += dx * crossingBefore;
					y3 += dy * crossingBefore;
				}
				else
					drawEnd = lastSegment;
				float actualX3 = x + x3*radius;
				float actualY3 = y - y3*radius;
				float actualX4 = x + x4*radius;
				float actualY4 = y - y4*radius;
				// When continueMoving is set or this is the first segment, a new subpath starts
				// with moveTo; otherwise the path is extended. continueMoving for the next segment
				// takes this segment's drawEnd.
				if(!left)
					path.moveTo(actualX3, actualY3);
				else
					path.lineTo(actualX4, actualY4);
				if(drawEnd || !left)
					path.lineTo(actualX4, actualY4);
				continueMoving = drawEnd;
			}
		}
		canvas.drawPath(path, blackPaint);
		// rewind empties the shared path for the next plot while keeping its allocation.
		path.rewind();
		canvas.drawCircle(x, y, radius, outlinePaint);
	}
	/**
	 * Called with buffers positioned at the data to copy; each relative get advances its buffer
	 * and throws if too few floats remain. postInvalidate allows this to be called from a thread
	 * other than the UI thread.
	 */
	public void updateBuffers(FloatBuffer signalBuffer, FloatBuffer trebleBuffer, FloatBuffer midBuffer, FloatBuffer bassBuffer, FloatBuffer rings, FloatBuffer parameters, float position, float needleFraction) {
		this.position = position;
		signalBuffer.get(signalSamples, 0, signalSamples.length);
		trebleBuffer.get(trebleSamples, 0, trebleSamples.length);
		midBuffer.get(midSamples, 0, midSamples.length);
		bassBuffer.get(bassSamples, 0, bassSamples.length);
		// Both ring rows come from the same buffer in sequence, 8 floats and then 6.
		for(int ring = 0; ring < ringCount; ring++) {
			rings.get(ringValues[ring], 0, ringValues[ring].length);
		}
		parameters.get(this.parameters, 0, this.parameters.length);
		this.needleFraction = needleFraction;
		postInvalidate();
	}
	float topScale = 2.0f, barScale = 1.0f, circleScale = 1.0f, gapScale = 0.5f;
	/**
	 * smoothedMean and smoothedStd persist across frames for the density panel's easing.
	 */
	float cutoffLow, cutoffHigh, smoothedMean, smoothedStd;
	private final float[] pdf = new float[1000];

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int barGraphCount = 1 + (upgraded ? 1 : 0);
		topScale = 2.5f;
		if(!upgraded)
			topScale = 1.5f;
		// Weights are shared out over the height. Without the upgrade: 0.5×6.5 + 1.5 + 1 + 4 =
		// 9.75, so a 1950-pixel view gets a 300 top box, a 200 bar, 200 circles and 100 gaps; with
		// the upgrade the total is 12.25.
		float totalScale = gapScale * (5.5f + barGraphCount) + topScale + barScale * barGraphCount + circleScale * 4;
		gaugeHeight = getHeight() * topScale / totalScale;
		barHeight= getHeight() * barScale / totalScale;
		circleSize = getHeight() * circleScale / totalScale;
		gap = getHeight() * gapScale / totalScale;
		barWidth = barHeight * goldenRatio;
		float cx = getWidth()/2;
		margin = getWidth()*0.05f;
		lastMargin = margin;
		// Parameters arrive scaled by 100, so 50 means 0.5 in the unit range.
		float mean = parameters[0]/100;
		float std = parameters[1]/100;
		double temperature = -1.0;
		if(parameters[0] != -1) {
			computeCutoffs(0.8f, mean, std);
			temperature = cutoffIntegral(mean, std);
		} else {
			// Placeholder interval used when no estimate exists.
			cutoffLow = 0.099999994f;
			cutoffHigh = 0.9f;
		}

		canvas.drawRoundRect((getWidth() - gaugeHeight*goldenRatio)*0.5f, gap, (getWidth() + gaugeHeight*goldenRatio)*0.5f, gap + gaugeHeight, 30, 30, whitePaint);

		String degree = usesFahrenheit ? "F" : "C";
		// Fraction t maps to 100t °C or 180t+32 °F, so 0.37 gives 37 °C or 98.6 °F.
		double correctedTemperature = usesFahrenheit ? 180*temperature + 32 : 100*temperature;
		double correctedCutoffLow = usesFahrenheit ? 180.0*cutoffLow+32 : 100*cutoffLow;
		double correctedCutoffHigh = usesFahrenheit ? 180.0*cutoffHigh+32 : 100*cutoffHigh;
		int bigTextSize = (int)(gaugeHeight * 0.5);
		int smallTextSize = (int)(gaugeHeight * 0.15);
		if(upgraded) {
			float yPos = gap + gaugeHeight * 0.4f;
			// A reading is shown only when the 80% interval is narrower than 0.2, which is 20 °C;
			// readings under 50 °C or 140 °F show the below-cutoff text.
			if(parameters[0] != -1 && cutoffHigh - cutoffLow < 0.2) {
				labelPaint.setTextSize(bigTextSize);
				if(!(correctedTemperature < (usesFahrenheit ? 140 : 50)))
					drawCenteredText(canvas, labelPaint, String.format(getResources().getString(R.string.temp_template), correctedTemperature, degree), getWidth() / 2, yPos);
				else
					drawCenteredText(canvas, labelPaint, String.format(getResources().getString(R.string.below_cutoff_template), usesFahrenheit ? 140f : 50f, degree), getWidth() / 2, yPos);
			} else {
				labelPaint.setTextSize(bigTextSize);
				drawCenteredText(canvas, labelPaint, String.format(getResources().getString(R.string.no_temp), degree), getWidth() / 2, yPos);
			}
			labelPaint.setTextSize(smallTextSize);
			drawCenteredText(canvas, labelPaint, String.format(getResources().getString(R.string.ci_template), correctedCutoffLow, correctedCutoffHigh, degree), getWidth() / 2, yPos + gaugeHeight * 0.35f);
		} else {
			// Without the upgrade the value is rounded to the nearest 10 °C or 20 °F, so 37 °C
			// shows as 40.
			double roundedTemperature = Math.round(correctedTemperature / (usesFahrenheit ? 20 : 10)) * (usesFahrenheit ? 20 : 10);
			float yPos = gap + gaugeHeight * 0.5f;
			if(parameters[0] != -1 && cutoffHigh - cutoffLow < 0.2) {
				labelPaint.setTextSize(bigTextSize);
				if(!(roundedTemperature < (usesFahrenheit ? 140 : 50)))
					drawCenteredText(canvas, labelPaint, String.format(getResources().getString(R.string.temp_template), roundedTemperature, degree), getWidth() / 2, yPos);
				else
					drawCenteredText(canvas, labelPaint, String.format(getResources().getString(R.string.below_cutoff_template), (usesFahrenheit ? 140f : 50f), degree), getWidth() / 2, yPos);
			} else {
				labelPaint.setTextSize(bigTextSize);
				drawCenteredText(canvas, labelPaint, String.format(getResources().getString(R.string.no_temp), degree), getWidth() / 2, yPos);
			}
		}



		int barIndex = 0;
		if(upgraded) {
			float y = gap*2 + gaugeHeight + (gap + barHeight)*barIndex;
			float dy = y + barHeight/2;
			canvas.drawRect(cx-barWidth/2, dy-barHeight/2, cx+barWidth/2, dy+barHeight/2, whitePaint);
			if (parameters[0] == -1) {
				// Without an estimate a very wide bell is drawn, which is nearly flat across the
				// panel.
				mean = 0.5f;
				std = 10;
			}
			// Each frame moves the smoothed values 10% of the way toward the target, so a jump
			// eases in over many redraws.
			smoothedMean = smoothedMean + (mean - smoothedMean) * 0.1f;
			smoothedStd = smoothedStd + (std - smoothedStd) * 0.1f;
			float oy = y + barHeight;
			float openX = cx - barWidth/2;
			path.moveTo(openX, oy);
			int numPoints = 200;
			for(int i = 0; i < numPoints; i++) {
				float x = (float)i/(numPoints-1);
				float qx = x * barWidth + openX;
				// Density is scaled by 0.1 and capped at 1 so the curve never rises above the
				// panel.
				float qy = oy - min(gaussianDensity(x, smoothedMean, smoothedStd)*0.1f, 1) * barHeight;
				path.lineTo(qx, qy);
			}
			path.lineTo(openX+barWidth, oy);
			path.close();
			canvas.drawPath(path, fillPaint);
			path.rewind();
			canvas.drawRect(cx-barWidth/2, dy-barHeight/2, cx+barWidth/2, dy+barHeight/2, outlinePaint);
			canvas.drawLine(cx, y, cx, y-gap, outlinePaint);
		}
		if(upgraded)
			barIndex++;

		//draw bar graph
		{
			float y = gap*2 + gaugeHeight + (gap + barHeight)*barIndex;
			float dy = y + barHeight/2;
			// Index ringCount-2 is row 0, the 8-value row.
			float[] barcodeValues = ringValues[ringCount - 1 - 1];
			drawBarGraph(canvas, cx, dy, barcodeValues);
			canvas.drawLine(cx, y, cx, y-gap, outlinePaint);
		}
		barIndex++;

		float[][] allSamples = new float[4][];
		// Plots go top to bottom as bass with 12 lines, mid 7, treble 4 and signal 1; each line
		// has 200 points.
		int[] ringLineCounts = {12, 7, 4, 1};
		allSamples[0] = bassSamples; allSamples[1] = midSamples; allSamples[2] = trebleSamples; allSamples[3] = signalSamples;

		for(int i = 0; i < 4; i++) {
			// Each element gets a short connector line rising through the gap above it.
			float y = gap*2 + gaugeHeight + (gap + barHeight)*barIndex + i*(gap + circleSize);
			float dy = y + circleSize/2;
			drawRingGraph(canvas, cx, dy, allSamples[i], ringLineCounts[i]);
			canvas.drawLine(cx, y, cx, y - gap, outlinePaint);
		}

		// worstY is the top of the fourth circle and bestY the bottom of the third, so
		// needleFraction 0 to 1 moves the dot up through the gap between them.
		float worstY = gap*2 + gaugeHeight + (gap + barHeight)*barGraphCount + 3*(gap + circleSize);
		float bestY = gap*2 + gaugeHeight + (gap + barHeight)*barGraphCount + 2*(gap + circleSize) + circleSize;
		float y = worstY + (bestY - worstY) * needleFraction;
		canvas.drawCircle(cx, y, circleSize/10, whitePaint);
		canvas.drawLine(cx, getHeight(), cx, getHeight() - 0.5f*gap, outlinePaint);
	}

	/**
	 * Changes the layout and the reading precision from the next frame.
	 */
	public void setUpgrade(boolean upgrade) {
		upgraded = upgrade;
		postInvalidate();
	}
}
