package android.support.v7.c.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
* A compound drawable which can transition from a drawer hamburger to an arrow.
*/
public class d extends Drawable
{
    // angle of the arrow head bars, in radians
    private static final float b = (float) Math.toRadians( 45d );
    // intrinsic width and height
    private final int i_2;
    private final Paint a_4 = new Paint();
    private final Path h = new Path();
    // bar length
    private float d;
    // arrow head length
    private float c;
    // arrow shaft length
    private float e;
    // transition progress
    private float k;
    // whether the spin direction is flipped
    private boolean j_3 = false;
    // layout direction mode
    private int m = 2;
    // gap between the bars
    private float f;
    // stroke offset of the arrow head bars
    private float l;
    // whether the bars spin while transitioning
    private boolean g;
    
    /**
    * Public constructor.
    * @param context context used for theming.
    */
    public d( final Context context ) {
        // Bars are drawn as stroked lines; butt caps keep each bar exactly its path length, and
        // the stroke width set below is the bar thickness.
        a_4.setStyle( Paint.Style.STROKE );
        a_4.setStrokeJoin( Paint.Join.MITER );
        a_4.setStrokeCap( Paint.Cap.BUTT );
        a_4.setAntiAlias( true );
        final TypedArray typedArray = context.getTheme().obtainStyledAttributes( null, android.support.v7.a.a.j.DrawerArrowToggle,
                android.support.v7.a.a.a_2.drawerArrowStyle,
                android.support.v7.a.a.i.Base_Widget_AppCompat_DrawerArrowToggle );
        // Overloads are picked by argument type: an int sets the color, a float the stroke width,
        // a boolean the spin flag.
        a( typedArray.getColor( android.support.v7.a.a.j.DrawerArrowToggle_color, 0 ) );
        a( typedArray.getDimension( android.support.v7.a.a.j.DrawerArrowToggle_thickness, 0 ) );
        a( typedArray.getBoolean( android.support.v7.a.a.j.DrawerArrowToggle_spinBars, true ) );
        // Math.round returns an int here, which widens to float, so this calls the gap setter
        // b(float), not b(boolean).
        b( Math.round( typedArray.getDimension( android.support.v7.a.a.j.DrawerArrowToggle_gapBetweenBars, 0 ) ) );
        // Used for both intrinsic width and height, so the drawable is square.
        i_2 = typedArray.getDimensionPixelSize( android.support.v7.a.a.j.DrawerArrowToggle_drawableSize, 0 );
        d = Math.round( typedArray.getDimension( android.support.v7.a.a.j.DrawerArrowToggle_barLength, 0 ) );
        c = Math.round( typedArray.getDimension( android.support.v7.a.a.j.DrawerArrowToggle_arrowHeadLength, 0 ) );
        e = typedArray.getDimension( android.support.v7.a.a.j.DrawerArrowToggle_arrowShaftLength, 0 );
        // Recycled only after every attribute is read; the TypedArray must not be used after this.
        typedArray.recycle();
    }

    /**
    * Set the color of the bars.
    * @param color
    */
    public void a( final int color ) {
        if ( color != a_4.getColor() ) {
            a_4.setColor( color );
            invalidateSelf();
        }
    }

    /**
    * Set the stroke width of the bars.
    * @param width
    */
    public void a( final float width ) {
        if ( a_4.getStrokeWidth() != width ) {
            a_4.setStrokeWidth( width );
            // Half the stroke projected at 45 degrees, used to trim the shaft and pull the head
            // bars in; a width of 2 gives about 0.707.
            l = (float) ( width / 2f * Math.cos( b ) );
            invalidateSelf();
        }
    }

    /**
    * Set the gap between the bars.
    * @param size
    */
    public void b( final float size ) {
        if ( size != f ) {
            f = size;
            invalidateSelf();
        }
    }

    /**
    * Controls whether the bars spin while transitioning.
    * @param spin
    */
    public void a( final boolean spin ) {
        if ( g != spin ) {
            g = spin;
            invalidateSelf();
        }
    }

    /**
    * Controls whether the spin direction of the bars is flipped.
    * @param flipped
    */
    public void b( final boolean flipped ) {
        if ( j_3 != flipped ) {
            j_3 = flipped;
            invalidateSelf();
        }
    }

    @Override
    public void draw( final Canvas canvas ) {
        final Rect bounds = getBounds();
        final boolean rtl;
        // Modes 0 and 1 force left-to-right and right-to-left; 3 inverts the test used by 2, and
        // any other value behaves like 2.
        switch ( m ) {
        case 0:
            rtl = false;
            break;
        case 1:
            rtl = true;
            break;
        case 3:
            rtl = 0 == android.support.v4.graphics.drawable.a.h( this );
            break;
        default:
        case 2:
            rtl = 1 == android.support.v4.graphics.drawable.a.h( this );
            break;
        }
                
        // Diagonal of a square with side c, so each head bar spans c horizontally and vertically;
        // c = 6 gives about 8.49.
        final float arrowHeadBarLength = (float) Math.sqrt( 2 * ( c * c ) );
        // At progress 0 each interpolated value matches the bars layout, at 1 the arrow layout.
        final float arrowHeadBarLengthDelta = a( d, arrowHeadBarLength, k );
        final float arrowShaftBarLengthDelta = a( d, e, k );

        final float strokeOffsetDelta = Math.round( a( 0, l, k ) );
        final float arrowAngleDelta = a( 0, b, k );

        // Runs from -180 to 0 degrees left-to-right, or from 0 to 180 right-to-left.
        final float canvasRotateFlipped = a( rtl ? 0 : -180, rtl ? 180 : 0, k );
        
        final float arrowEdgeX = Math.round( arrowHeadBarLengthDelta * Math.cos( arrowAngleDelta ) );
        final float arrowEdgeY = Math.round( arrowHeadBarLengthDelta * Math.sin( arrowAngleDelta ) );

        // The path is reused on every draw, so it must be emptied before the three bars are added.
        h.rewind();

        // Vertical offset of the outer bars: one thickness plus the gap at progress 0, moving to
        // -l at the arrow.
        final float topBottomArrowRotate = a( a_4.getStrokeWidth() + f, -l, k );
        final float startBarOffset = -arrowShaftBarLengthDelta / 2f;

        h.moveTo( startBarOffset + strokeOffsetDelta, 0 );
        h.rLineTo( arrowShaftBarLengthDelta - strokeOffsetDelta * 2, 0 );

        h.moveTo( startBarOffset, topBottomArrowRotate );
        h.rLineTo( arrowEdgeX, arrowEdgeY );

        h.moveTo( startBarOffset, -topBottomArrowRotate );
        h.rLineTo( arrowEdgeX, -arrowEdgeY );
        h.close();

        canvas.save();
        final float barThickness = a_4.getStrokeWidth();
        
        // Compute the vertical position of the middle bar from the space left by the bars and gaps.
        final int actualSize = (int) ( bounds.height() - 3 * barThickness - 2 * f );

        // Integer division rounds the free space down to an even number; height 24, thickness 2
        // and gap 3 leave 12, giving 6 and a middle of 12.
        final float middleBarSize = actualSize / 4 * 2;
        final float middle = ( 1.5f * barThickness + f + middleBarSize );
            
        canvas.translate( bounds.centerX(), middle );

        if ( g ) {
            // The spin is mirrored when exactly one of the flip flag and right-to-left is set.
            canvas.rotate( canvasRotateFlipped * ( j_3 ^ rtl ? -1 : 1 ) );
        }
        else if ( rtl ) {
            // Without spinning, right-to-left is a fixed half turn.
            canvas.rotate( 180 );
        }

        canvas.drawPath( h, a_4 );
        canvas.restore();
    }

    @Override
    public void setAlpha( final int alpha ) {
        if ( alpha != a_4.getAlpha() ) {
            a_4.setAlpha( alpha );
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter( final ColorFilter cf ) {
        a_4.setColorFilter( cf );
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicHeight() {
        return i_2;
    }

    @Override
    public int getIntrinsicWidth() {
        return i_2;
    }

    /**
    * Set the progress of the transition from bars to arrow, from 0 to 1.
    * @param progress
    */
    public void c( final float progress ) {
        // Progress is not clamped; values outside 0 to 1 extrapolate the interpolation.
        if ( this.k != progress ) {
            this.k = progress;
            invalidateSelf();
        }
    }

    // Linear interpolation between start and end.
    private static float a( final float start, final float end, final float fraction ) {
        // For example a(0, 180, 0.5) is 90.
        return start + fraction * ( end - start );
    }
}
