/*
 * Bundles a model's flat coordinate arrays, face list and name-keyed material map; every field
 * starts null.
 */
package cn.syvevik.touchshow.arodisplay.ar3d.obj;

import java.util.ArrayList;
import java.util.HashMap;

public class ObjModel
{
    
    public float vertices[];
    public float normals[];
    public float texCoords[];
    public float minmax[];
    public ArrayList<ObjFace> faces;
    public HashMap<String, ObjMaterial> materials;
    
}
