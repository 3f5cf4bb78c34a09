import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Loads a tiled world from a Config and feeds the visible part of it to a SceneState each frame.
 * load first reads the sources: each is either a shared MeshSet tagged from SceneState's name
 * lists, or a vehicle source that registers config key names with Vehicle and has no model. It
 * then reads each tile's numbered objects, spawning vehicles or placing per-instance copies of
 * source models into a tilesX by tilesZ array of TileBucket arrays. render removes last frame's
 * objects through activeList, then adds the objects of every tile covering the requested rectangle
 * plus a one-tile margin, farthest ring from the camera first.
 */
public class TileGrid {

    public final void load(Config config) {
        // Sized to cover the vehicle indices 10, 20 and 21 assigned below; -1 marks an index with
        // no source.
        int vehicleInstanceCount = 30;
        int[] playableInstanceIndex = new int[vehicleInstanceCount];
        for (int i = 0; i < vehicleInstanceCount; ++i) {
            playableInstanceIndex[i] = -1;
        }
        int starterSource = -1;

        int sourceCount = config.getInt("nSources");
        // With no sources the method returns before the grid size and origin are read.
        if (sourceCount <= 0) {
            return;
        }
        this.tileSize = config.getInt("tileSize");
        int[] tiles = config.getIntArray("tilesXZ");
        this.tilesX = tiles[0];
        this.tilesZ = tiles[1];
        int[] origin = config.getIntArray("minXZ");
        this.minX = origin[0];
        this.minZ = origin[1];

        TileBucket[] sourceSlots = new TileBucket[sourceCount];
        for (int s = 0; s < sourceSlots.length; ++s) {
            String prefix = (new StringBuffer()).append("source").append(s).append(".").toString();
            String path3D = config.getString( (new StringBuffer()).append(prefix).append("3D").toString());
            String[] textures = config.getStringArray( (new StringBuffer()).append(prefix).append("texture").toString());
            int[] topoY = config.getIntArray( (new StringBuffer()).append(prefix).append("topoY").toString());
            String sourceName = config.getString( (new StringBuffer()).append(prefix).append("comment").toString());
            
            int playableIndex = -1;
            // indexOf(...) == 0 is a prefix test. Later checks override earlier ones, and 0xffff
            // marks a source that gets an empty bucket but is not registered with Vehicle.
            if ( path3D.indexOf("/c_") == 0 ) {
                playableIndex = 10;
            } 
            if ( path3D.indexOf("/flash_") == 0 ) {
                playableIndex = 21;
            } 
            if ( path3D.equals("/mtl02")	) {
                playableIndex = 20;
            }
            if ( path3D.equals("/mtl01")	) {
                playableIndex = 0xffff;
            }
            if (playableIndex >= 0) {
                // Vehicle receives the config key names, not their values. If two sources map to
                // the same index, the later source wins.
                if (playableIndex != 0xffff) {
                    Vehicle.pathNames[playableIndex]
                        = (new StringBuffer()).append("source").append(s).append(".3D").toString();
                    Vehicle.altNames[playableIndex]
                        = (new StringBuffer()).append("source").append(s).append(".texture").toString();
                    playableInstanceIndex[playableIndex] = s;
                }
                // The bucket has no model, so tile objects that reference this source add nothing
                // to the grid.
                sourceSlots[s] = new TileBucket(null, topoY, sourceName);
            }
            else {
                // Only the first texture name is used for the shared model.
                MeshSet model = new MeshSet(path3D, textures[0]);
                model.context = new Transform();

                // Tags are set by exact path match: top names set bit 0x10, transparent names set
                // 0x100, and billboard names set mirrored.
                if (SceneState.topNames != null) {
                    for (int i = 0; i < SceneState.topNames.length; ++i) {
                        if (SceneState.topNames[i].equals(path3D)) {
                            model.renderFlags |= 0x10;
                        }
                    }
                }

                if (SceneState.transparentNames != null) {
                    for (int i = 0; i < SceneState.transparentNames.length; ++i) {
                        if (SceneState.transparentNames[i].equals(path3D)) {
                            model.renderFlags |= 0x100;
                        }
                    }
                }

                if (SceneState.billboardNames != null) {
                    for (int i = 0; i < SceneState.billboardNames.length; ++i) {
                        if (SceneState.billboardNames[i].equals(path3D)) {
                            model.mirrored = true;
                        }
                    }
                }

                sourceSlots[s] = new TileBucket(model, topoY, sourceName);

                // The start object is forced to renderFlags 16, which overwrites the transparent bit set
                // above.
                if (path3D.indexOf("/start") == 0) {
                    model.renderFlags = 16;
                    // Remembered so that an instance of this source placed in a tile becomes
                    // startObject.
                    starterSource = s;
                }
            }
        }
        System.gc();

        // One Vector per grid cell, created only when the cell gets its first object.
        Vector [] tileBuckets = new Vector[tilesX * tilesZ];
        for (int j = minZ; j < minZ + tilesZ; ++j) {
            for (int i = minX; i < minX + tilesX; ++i) {
                // Row-major offset; for example, minX = -2, minZ = 0 and tilesX = 5 put tile (0,1)
                // at 2 + 1*5 = 7.
                int ofs = (i - minX) + (j - minZ) * tilesX;
                // Objects are numbered from 0 and read until the first missing "tile" key, so a
                // gap in numbering ends that tile's list.
                for (int k = 0; true; ++k) {
                    String tilePrefix = (new StringBuffer()).append("tile(").append(i)
                        .append(",").append(j).append(")")
                        .toString();
                    String prefix = (new StringBuffer()).append(tilePrefix).append(".object").append(k).append(".").toString();
                    String tileRef = config.getString( (new StringBuffer()).append(prefix).
                                                      append("tile").toString());
                    if (tileRef == null) {
                        break;
                    }
                    int[] translation = config.getIntArray( (new StringBuffer()).append(prefix).append("translation").toString());
                    int[] rotation = config.getIntArray( (new StringBuffer()).append(prefix).append("rotate").toString());
                    // The reference is expected to start with the 6 characters "source"; for
                    // example, "source12" gives source 12.
                    int slotIndex = Integer.parseInt(tileRef.substring(6));

                    short objectId = config.getShort( 
                    		(new StringBuffer()).append(prefix).append("id").toString());

                    TileBucket bucket = sourceSlots[slotIndex];
                    // Only the first vehicle index mapped to this source spawns. The object still
                    // falls through to the model check below, where a vehicle source's null model
                    // adds nothing.
                    for (int p = 0; p < vehicleInstanceCount; ++p) {
                        if (playableInstanceIndex[p] == slotIndex) {

                            // tile centre in 20-bit fixed point
                            Vehicle.spawn(config, p, objectId, 
                            		config.getIntArray( 
                            				(new StringBuffer()).append(prefix).append("translation").toString()), 
                            		config.getIntArray( 
                            				(new StringBuffer()).append(prefix).append("rotate").toString()), 
                            		new Vec3((tileSize / 2 + i * tileSize) * 1048576L,
                                     0L,
                                     (tileSize / 2 + j * tileSize) * 1048576L));
                            break;
                        }
                    }

                    if (bucket.meshSet != null) {
                        // Each placed object is a new MeshSet with its own Transform, so rotating
                        // one instance does not turn the others.
                        MeshSet model = new MeshSet(bucket.meshSet);
                        model.context = new Transform();

                        // Translation is given in whole units and scaled by 2^20; without it the
                        // object sits at the tile centre, for example (50 + 2*100) << 20 on x for
                        // tileSize 100 and i = 2.
                        if (translation != null) {
                            model.position.set(translation[0] * 1048576L, translation[1] * 1048576L,
                                    translation[2] * 1048576L);
                        }
                        else {
                            model.position.set( (tileSize / 2 + i * tileSize) * 1048576L, 0L,
                                (tileSize / 2 + j * tileSize) * 1048576L);
                        }

                        if (rotation != null) {
                            // degrees to fixed-point radians
                            long angle = rotation[3] * 18301L;
                            model.context.rotateY(angle);
                        }

                        TileBucket tile = new TileBucket(model, bucket.topoY, bucket.comment);
                        if (tileBuckets[ofs] == null) {
                            tileBuckets[ofs] = new Vector();
                        }
                        tileBuckets[ofs].addElement(tile);
                        // If the start source is placed more than once, the last placement becomes
                        // startObject.
                        if (starterSource == slotIndex) {
                            startObject = model;
                        }
                    }
                }
            }
        }
        // Cells with no objects stay null, which tileAt returns and render skips.
        this.tileBuckets = new TileBucket[tileBuckets.length][];
        for (int i = 0; i < tileBuckets.length; ++i) {
            Vector tileVector = tileBuckets[i];
            if (tileVector != null) {
                this.tileBuckets[i] = new TileBucket[tileVector.size()];
                for (int j = 0; j < tileVector.size(); ++j) {
                	this.tileBuckets[i][j] = (TileBucket)
                			tileVector.elementAt(j);
                }
            }
        }
        System.gc();
    }

    private TileBucket[] tileAt(int x, int z) {
        x -= this.minX;
        z -= this.minZ;
        // Tiles outside the loaded grid return null.
        if (x < 0 || z < 0 || x >= tilesX || z >= tilesZ) {
            return null;
        }
        return tileBuckets[x + z * tilesX];
    }

    private int[] tileIndexOf(long worldX, long worldZ) {
        // Rounds negative values down: coordinates just below zero land in tile -1 rather than
        // tile 0, and -tileSize, on the edge, lands in tile -1 as well.
        scratchTile[0] = ( (int) (worldX >> 20)) / tileSize;
        if (worldX < 0 && (worldX >> 20) % tileSize != 0) {
            --scratchTile[0];
        }
        scratchTile[1] = ( (int) (worldZ >> 20)) / tileSize;
        if (worldZ < 0 && (worldZ >> 20) % tileSize != 0) {
            --scratchTile[1];
        }
        return scratchTile;
    }

    public final void render(SceneState sceneState, Graphics g, 
    		long minWorldX, long minWorldZ, long maxWorldX, long maxWorldZ) {
    	SceneState.sceneCounter = 0;
        // Last frame's objects must be removed first; otherwise objects that left the range would
        // stay in the scene.
        clearActive(sceneState);

        int[] pos = tileIndexOf(sceneState.cameraPose.position.x, 
                sceneState.cameraPose.position.z);
        int camX = pos[0];
        int camZ = pos[1];
        int[] idx = tileIndexOf(minWorldX, minWorldZ);
        // The range is widened by one tile on each side.
        int startX = idx[0] - 1;
        int startZ = idx[1] - 1;
        idx = tileIndexOf(maxWorldX, maxWorldZ);
        int endX = idx[0] + 1;
        int endZ = idx[1] + 1;

        // This is the Chebyshev distance from the camera tile to the farthest edge; for example,
        // camX = 5, startX = 3 and endX = 9 give 4. Each ring rescans the whole rectangle, so
        // farther tiles are added before nearer ones.
        int maxRing = Math.max(Math.max(camX - startX, endX - camX),
                               Math.max(camZ - startZ, endZ - camZ));
        for (int ring = maxRing; ring >= 0; --ring) {
            for (int x = startX; x <= endX; ++x) {
                for (int z = startZ; z <= endZ; ++z) {
                    int dist = Math.max(Math.abs(x - camX), Math.abs(z - camZ));
                    if (dist == ring) {
                        TileBucket [] tiles = tileAt(x, z);
                        if (tiles != null) {
                        	SceneState.sceneCounter++;
                            addTiles(sceneState, tiles);
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes everything added last frame; activeList starts with room for 128 objects and
     * doubles when it is full.
     */
    private void clearActive(SceneState sceneState) {
        for (int i = 0; i < activeCount; ++i) {
            sceneState.removeSlot(activeList[i]);
        }
        activeCount = 0;
    }

    private void addTiles(SceneState sceneState, TileBucket[] tiles) {
        for (int i = 0; i < tiles.length; ++i) {
            // addSlot ignores a mesh that already has a slot, yet the mesh is still recorded here;
            // removing it twice is also ignored.
            MeshSet obj = tiles[i].meshSet;
            sceneState.addSlot(obj);
            if (activeCount == activeList.length) {
                MeshSet[] grown = new MeshSet[activeCount * 2];
                System.arraycopy(activeList, 0, grown, 0, activeCount);
                activeList = grown;
            }
            activeList[activeCount++] = obj;
        }
    }

    /**
     * Tile size in whole world units, before the 2^20 fixed-point scaling.
     */
    public int tileSize;
    private int tilesX;
    private int tilesZ;
    private int minX;
    private int minZ;
    private TileBucket [][] tileBuckets;
    
    public MeshSet startObject = null;
    private int [] scratchTile = new int[2];
    private MeshSet [] activeList = new MeshSet[128];
    private int activeCount = 0;
}
