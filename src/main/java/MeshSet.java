import java.util.Enumeration;
import java.util.Hashtable;

public final class MeshSet
{

  /**
   * The transform context of the MeshSet.
   */
  public Transform context;

  public Vec3 position = new Vec3();

  /**
   * The meshes that make up this MeshSet
   */
  public MeshModel[] parts;

  public ImageLoader[] textures;

  public int blendMode;

  public int textureIndex = 0;

  public int flags    = 0;
  public boolean enabled = true;

  public int renderFlags = 0;
  public boolean mirrored = false;
  public int slotIndex = -1;
  
  // static context    
  private static Hashtable partCache = new Hashtable();
  private static int readPos = 0;
  private static byte[] data;

  /**
   * Loads all numbered parts and textures found under the given names.
   * @param mName the name of the meshmodel
   * @param tName the name of the texture
   */
  public MeshSet(String mName, String tName)
  {
    flags = 0;
    // The number of parts is set by how many numbered resources exist, starting from the plain
    // name; it is zero if even that one is missing.
    parts = new MeshModel[countParts(mName)];

    textureIndex = 0;
    textures = new ImageLoader[countTextures(tName)];
    for (int i = 0; i < textures.length; i++)
      textures[i] = ImageLoader.load(indexedName(tName, i));
    for (int i = 0; i < parts.length; i++)
    {
      String pName = indexedName(mName, i);
      // Parts are shared between MeshSets by resource name, so changes to a cached part, such as
      // texture or level of detail, affect every set using it.
      MeshModel mesh = (MeshModel) partCache.get(pName);
      if (mesh == null)
      {
        mesh = SceneState.renderer.createMesh();
        mesh.load(indexedName(mName, i));
        partCache.put(pName, mesh);
      }
      parts[i] = mesh;
    }
    initBlendMode();
  }

  /**
   * Creates a MeshSet with a single part built from the given geometry.
   * @param vData vertex data
   * @param texCoords texture coordinates
   * @param texture texture data
   */
  public MeshSet(short[] vData, short[] texCoords, ImageLoader texture)
  {
    flags = 0;
    parts = new MeshModel[1];

    textureIndex = 0;
    textures = new ImageLoader[1];
    for (int i = 0; i < textures.length; i++)
      textures[i] = texture;
    for (int i = 0; i < parts.length; i++)
    {
      parts[i] = SceneState.renderer.createMesh();
      parts[i].setGeometry(vData, texCoords);
    }
    initBlendMode();
  }

  /**
   * Returns true if a resource exists for the name with any of the extensions.
   */
  private boolean matchesAny(String name, String[] extensions)
  {
    for (int i = 0; i < extensions.length; i++)
    {
      if (ResourceLoader.exists(name + extensions[i]))
        return true;
    }
    return false;
  }

  /**
   * Counts the consecutively numbered mesh resources available for the name.
   */
  private int countParts(String name)
  {
    int i = 0;
    // A throwaway mesh is created just to ask which file extensions meshes accept.
    String[] extensions = SceneState.renderer.createMesh().getFileExtensions();
    // Counting stops at the first missing index, so a gap in the numbering hides all later
    // resources.
    while (matchesAny(indexedName(name, i), extensions))
    {
      i++;
    }
    return i;
  }

  /**
   * Counts the consecutively numbered texture resources available for the name.
   */
  private int countTextures(String name)
  {
    int i = 0;
    String[] extensions = SceneState.renderer.createTextureLoader().getFileExtensions();
    while (matchesAny(indexedName(name, i), extensions))
    {
      i++;
    }
    return i;
  }

  /**
   * The first resource uses the plain name, later ones append "#index".
   */
  private String indexedName(String name, int i)
  {
    return (i == 0) ? name : name + "#" + i;
  }

  /**
   * Drops all cached mesh parts and clears the image cache.
   */
  public final static void clearCache()
  {
    Enumeration enm = partCache.elements();
    while (enm.hasMoreElements())
    {
      enm.nextElement();
    }
    // A new table is installed instead of clearing the old one; any MeshSet that already holds
    // parts still refers to them.
    partCache = new Hashtable();
    System.gc();
    ImageLoader.clearCache();
  }

  /**
   * Chooses the initial blend mode from the active texture.
   */
  private void initBlendMode()
  {
    // Uses textures[0], so at least one texture resource has to exist.
    if (textures[textureIndex].isAdditive())
    {
      setBlendMode(2);
    }
    else
    {
      setBlendMode(0);
    }
  }

  /**
   * Retrieves a part of the meshset, clamping the index to the valid range.
   */
  public final MeshModel getPart(int i)
  {
    // Out-of-range indices are clamped to the first or last part.
    if (i < 0)
      i = 0;
    if (i >= parts.length)
      i = parts.length - 1;
    return parts[i];
  }

  /**
   * Copy constructor. The textures and parts are shared with the original.
   */
  public MeshSet(MeshSet model)
  {
    // Textures and parts are shared, so changing a part here changes it in the original too.
    textures = model.textures;

    parts = model.parts;
    setBlendMode(model.blendMode);

    flags = model.flags;

    textureIndex = model.textureIndex;

    enabled = model.enabled;

    renderFlags = model.renderFlags;

    mirrored = model.mirrored;
  }

  /**
   * Sets a new texture for the meshset.
   */
  public final void setTexture(int index)
  {
    if(index < 0)
      index = 0;
    if(index >= textures.length)
      index = textures.length - 1;

    this.textureIndex = index;
    for (int i = 0; i < parts.length; i++)
    {
      parts[i].setTexture(textures[textureIndex]);
    }
  }

  /**
   * Sets the blend mode on all parts.
   */
  public final void setBlendMode(int blendMode)
  {
    this.blendMode = blendMode;
    for (int i = 0; i < parts.length; i++)
    {
      parts[i].setBlendMode(blendMode);
    }
  }

  /*************************
   **
   **     Binary Loader
   **
   *************************/
  /**
   * This method loads a model from a binary file.
   * @param fileName name of the data file
   * @param model output buffer
   */
  public static final boolean loadInto(String fileName, MeshModel model)
  {
    // The reader uses static state, so only one load can run at a time; the position has to be
    // reset before each file.
    readPos = 0;
    short[] vdata = null, odata = null, obuff = null;
    int[] idata = null;
    boolean simple = true;

    // load file
    data = ResourceLoader.loadBytes(fileName);
    if (data == null && fileName.indexOf('.') >= 0)
    {
      // Falls back to the name without its extension, cut at the first dot.
      data = ResourceLoader.loadBytes(fileName.substring(0, fileName.indexOf('.')));
    }
    if (data == null)
      return false;

    // header
    String tag = readTag();
    int end;
    short size = readShort();
    // The header chunk may be longer than the fields read here; jumping to end skips any extra
    // bytes.
    end = size + readPos;
    byte vertexSize = readSignedByte();
    long scaler = readFixed();
    short baseX = readShort();
    short baseY = readShort();
    short baseZ = readShort();

    // vertex and index data loading
    int i;
    // Chunks follow the header until the data runs out; each one is a four-character tag, then a
    // big-endian 16-bit byte length.
    readPos = end;
    while (readPos < data.length)
    {
      tag = readTag();
      size = readShort();
      end = readPos + size;
      if (tag.equals("TUVC"))
      {
        odata = new short[size];
        for (i = 0; i < size; i++)
        {
          odata[i] = readUnsignedByte();
        }
      }
      else if (tag.equals("TIDX"))
      {
        obuff = new short[size / 2];
        for (i = 0; i < size / 2; i++)
        {
          obuff[i] = readShort();
        }
        simple = false;
      }
      else if (tag.equals("VERT"))
      {
        // vertexSize is the byte width of one coordinate, so size / vertexSize is the number of
        // coordinates, not vertices.
        vdata = new short[size / vertexSize];
        if (vertexSize == 1)
        {
          for (i = 0; i < size; i += 3)
          {
            // Each coordinate is one unsigned byte scaled by the 20-bit fixed-point factor and
            // offset by the base; a byte of 128 with scaler 1<<20 (1.0) and baseX 10 gives 138.
            vdata[i] = (short) (((readUnsignedByte() * scaler) >> 20) + baseX);
            vdata[i + 1] = (short) (((readUnsignedByte() * scaler) >> 20) + baseY);
            vdata[i + 2] = (short) (((readUnsignedByte() * scaler) >> 20) + baseZ);
          }
        }
        else
        {
          // With two-byte coordinates the chunk holds size / 2 values, read three per vertex.
          for (i = 0; i < size / 2; i += 3)
          {
            vdata[i] = readShort();
            vdata[i + 1] = readShort();
            vdata[i + 2] = readShort();
          }
        }
      }
      else if (tag.equals("VIDX"))
      {
        idata = new int[size / 2];
        for (i = 0; i < size / 2; i++)
        {
          idata[i] = readShort();
        }
      }

      // Chunks with unknown tags are skipped whole because the position always jumps to the chunk
      // end.
      readPos = end;
    }
    if (!simple)
    {
      // Expands indexed geometry so every index gets its own vertex copy; afterwards the index
      // list is simply 0, 1, 2, and so on, so vertices and texture coordinates line up one to one.
      short[] temp = new short[idata.length * 3];
      for (int j = 0; j < idata.length; j++)
      {
        temp[j * 3] = vdata[idata[j] * 3];
        temp[j * 3 + 1] = vdata[idata[j] * 3 + 1];
        temp[j * 3 + 2] = vdata[idata[j] * 3 + 2];
      }
      vdata = temp;

      temp = new short[idata.length * 2];
      // Texture coordinates are looked up through the TIDX indices, two values per entry, so the
      // TUVC data holds interleaved pairs.
      for (int j = 0; j < obuff.length; j++)
      {
        temp[j * 2] = odata[obuff[j] * 2];
        temp[j * 2 + 1] = odata[obuff[j] * 2 + 1];
      }
      odata = temp;
      for (int j = 0; j < idata.length; j++)
      {
        idata[j] = j;
      }
    }
    // Drops the static buffer so the file bytes can be freed once parsing is done.
    data = null;

    model.setIndexedGeometry(vdata, odata, idata);

    return true;
  }

  /**
   * Reads a big-endian float and scales it to 20-bit fixed point.
   */
  private static long readFixed()
  {
    long shift = 20;
    long multiplier = 1 << shift;
    // The float is scaled by 2^20, so 1.5 becomes 1572864.
    return (long)(multiplier * Float.intBitsToFloat((data[readPos++] & 0xFF) << 24 | (data[readPos++] & 0xFF) << 16 | (data[readPos++] & 0xFF) << 8 | (data[readPos++] & 0xFF)));
  }

  /**
   * Reads a big-endian 16-bit value.
   */
  private static short readShort()
  {
    // Masking each byte stops sign extension before the two bytes are joined.
    return (short) ((data[readPos++] & 0xFF) << 8 | (data[readPos++] & 0xFF));
  }

  /**
   * Reads a four-character chunk tag.
   */
  private static String readTag()
  {
    return "" + (char) data[readPos++] + (char) data[readPos++] + (char) data[readPos++] + (char) data[readPos++];
  }

  /**
   * Reads one byte as an unsigned value.
   */
  private static short readUnsignedByte()
  {
    return (short) (data[readPos++] & 0xFF);
  }

  /**
   * Reads one signed byte.
   */
  private static byte readSignedByte()
  {
    return data[readPos++];
  }
}
