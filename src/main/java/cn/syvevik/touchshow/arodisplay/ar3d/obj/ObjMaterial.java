/*
 * Describes one surface material: colours, shininess, alpha and optional texture and bump bitmaps,
 * with grey defaults and no bitmaps set by the constructor.
 */
package cn.syvevik.touchshow.arodisplay.ar3d.obj;

import android.graphics.Bitmap;

public class ObjMaterial
{
    public String name;
    public int illum;
    public float alpha;
    public float[] ambient;
    public float[] diffuse;
    public float[] specular;
    public float shininess;
    public Bitmap texture;
    public Bitmap bump;
    
    public ObjMaterial()
    {
        name = "default";
        alpha = 1.0f;
        // Each colour's fourth component copies alpha as it is here (1.0), so assigning alpha
        // later does not change these arrays.
        ambient = new float[] { 0.2f, 0.2f, 0.2f, alpha };
        diffuse = new float[] { 0.6f, 0.6f, 0.6f, alpha };
        specular = new float[] { 1.0f, 1.0f, 1.0f, alpha };
        shininess = 10.0f;
        texture = null;
        bump = null;
    }
}
