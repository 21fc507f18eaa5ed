/*
 * Holds one polygon face as parallel vertex, texture-coordinate and normal index arrays plus a
 * material name; the constructor keeps the given array references as they are.
 */
package cn.syvevik.touchshow.arodisplay.ar3d.obj;

public class ObjFace
{
    
    public int[] vertexIndices;
    public int[] texCoordIndices;
    public int[] normalIndices;
    public String material;
    
    public ObjFace(int[] vertexIndices, int[] texCoordIndices, int[] normalIndices, String material)
    {
        this.vertexIndices = vertexIndices;
        this.texCoordIndices = texCoordIndices;
        this.normalIndices = normalIndices;
        this.material = material;
    }
    
}
