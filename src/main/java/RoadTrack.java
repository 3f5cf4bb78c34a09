/*
 * Models a closed road course as a polyline of points stored in 20-bit fixed point (1 << 20 is one
 * unit), and answers queries about positions along it. loadLines must run first: it stores the
 * points and cumulative distances that the mesh loading, the curve analysis and every query depend
 * on. loadSurfaces reads binary meshes and turns each mesh point into a track distance plus a
 * small height. buildCurveData sorts the polyline into curves, gives each point a turn sign and
 * derives per-zone angles from those signs. findSegment and projectOntoSegment share a one-segment
 * cache (lastSegment, segmentStart, segmentEnd); many queries return shared scratch vectors that
 * the next call overwrites, so callers must copy a result before querying again.
 */
import java.util.Vector;

public final class RoadTrack extends TileGrid {
    public long roadWidth;
    public long sideWidth, sideAngle, sideSlope;
    public long sideAtt, sideAttMin;
    /**
     * Flat x, y, z triples of whole units; point i occupies indices 3i to 3i+2, and the accessors
     * shift each by 20 into fixed point.
     */
    public short[] points;
    /**
     * Cumulative path length at each point, so distances[0] is 0 and distances[i + 1] -
     * distances[i] is the 3D length of segment i.
     */
    public long[] distances;
    /**
     * Static scratch returned by pointAt and shared by every instance, so each call overwrites the
     * previous result.
     */
    private static Vec3 segVec = new Vec3();
    /**
     * trackLength also includes the closing gap from the last point back to the first; halfLength
     * is used by isInRange.
     */
    public long trackLength, halfLength;
    public static boolean debug = false;
    /**
     * Curve start and end point indices in pairs, built by findCurveBreaks and consumed and
     * cleared by buildCurveIndicators.
     */
    private int[] curveBreaks;
    /**
     * Average signed radius per curve, one entry for each curve end recorded in curveBreaks.
     */
    private long[] curvature;

    /**
     * Per zone, sampleDistances holds the zone's start distance and zoneAngles holds its angle;
     * both are filled by buildZones.
     */
    public long[] zoneDistances, sampleDistances, zoneAngles;
    /**
     * Each mesh's points as track distances, with heights clamped to 0..20, filled by loadSurfaces
     * from the matching config keys.
     */
    public long[] surface1Points, surface2Points, lightLine1Points, lightLine2Points;
    public byte[] surface1Heights, surface2Heights, lightLine1Heights, lightLine2Heights;
    public long[] showLinePoints;
    public byte[] showLineHeights;
    public long[] indicatorPoints;
    public byte[] indicatorHeights;

    /**
     * Static output of loadMesh, read and reset by loadSurfaces after each mesh load.
     */
    private static long[] pendingPoints;
    private static byte[] pendingHeights;

    /**
     * Per point: -1 or 1 inside a curve, depending on the sign of its average radius, and 0 on a
     * straight.
     */
    public byte[] curveSign;
    private Vec3 rotatedVec;
    /**
     * Returned by segmentDirection and offsetPosition, so those results are overwritten by the
     * next such call.
     */
    private Vec3 segmentDelta;
    public Vec3 tmpPosition;
    /**
     * Cache of the last segment that was found and its distance range [segmentStart, segmentEnd);
     * findSegment returns the cached segment without searching when a distance falls inside that
     * range.
     */
    private int lastSegment;
    private long segmentStart, segmentEnd;
    private int currentSegment;

    private static Vec2 projectOffset = new Vec2();
    private static Vec2 midOffset = new Vec2();

    public RoadTrack() {
        sideSlope = 0L;
        surface1Points = null;
        surface1Heights = null;
        surface2Points = null;
        surface2Heights = null;
        lightLine1Points = null;
        lightLine1Heights = null;
        lightLine2Points = null;
        lightLine2Heights = null;
        showLinePoints = null;
        showLineHeights = null;
        indicatorPoints = null;
        indicatorHeights = null;
        new Vec3();
        rotatedVec = new Vec3();
        segmentDelta = new Vec3();
        tmpPosition = new Vec3();
        currentSegment = 0;
        normalVec = new Vec2();
    }

    public final void loadSettings(SceneState scene, Config config) {
        scene.backgroundScrollPercent = config.getInt("moveSpd");
        scene.backgroundOffsetY = config.getInt("loc");
        String skyFile;
        if ((skyFile = config.getString("skyfn")) != null) {
            scene.setName("/" + skyFile + ".png");
        }
        scene.backgroundColor = config.getInt("bgcolor");
        // A stored background colour of -911 becomes -1.
        if (scene.backgroundColor == -911) {
            scene.backgroundColor = -1;
        }
        // Integer division happens before doubling, so a roadwidth of 105 gives 105 / 20 = 5, then
        // 10.
        roadWidth = config.readLong("roadwidth") / 20L * 2L;
        sideWidth = config.readLong("sidewidth") / 20L;
        sideAngle = config.readLong("sideangle");
        // As with the colour, a side angle of -911 is replaced, here by 0.
        if (sideAngle == -911L) {
            sideAngle = 0L;
        }
        // The side angle is turned into a slope here, once, so that later reads of sideSlope need
        // no trigonometry.
        sideSlope = FixedMath.tangent(sideAngle);
        sideAtt = config.readLong("sideatt");
        sideAttMin = config.readLong("sideattmin");
        System.gc();
    }

    /**
     * Returns the shared segVec, so callers that need two points at once must copy the first into
     * a new Vec3 before fetching the second.
     */
    public final Vec3 pointAt(int i) {
        segVec.set((long)points[i * 3 + 0] << 20,
                   (long)points[i * 3 + 1] << 20,
                   (long)points[i * 3 + 2] << 20);
        return segVec;
    }

    public final long pointX(int i) {
        return (long)points[i * 3 + 0] << 20;
    }

    public final long pointY(int i) {
        return (long)points[i * 3 + 1] << 20;
    }

    public final long pointZ(int i) {
        return (long)points[i * 3 + 2] << 20;
    }

    /**
     * Little-endian: the first byte is the lowest.
     */
    private static int readInt(byte[] data, int off) {
        return ((data[off + 0] & 0xFF) << 0)
            | ((data[off + 1] & 0xFF) << 8)
            | ((data[off + 2] & 0xFF) << 16)
            | ((data[off + 3] & 0xFF) << 24);
    }

    /**
     * Little-endian 16-bit value, sign-extended through the short cast.
     */
    private static int readShort(byte[] data, int off) {
        return (short)(((data[off + 0] & 0xFF) << 0) | ((data[off + 1] & 0xFF) << 8));
    }

    /**
     * Adds onto trackLength without resetting it, so this method assumes trackLength starts at 0.
     */
    public final void loadLines(Config config) {
        short[] raw = config.readShortArray("lines");
        points = new short[raw.length];
        distances = new long[raw.length / 3];
        int idx = 0;
        for (int i = 0; i < raw.length; i += 3) {
            points[idx * 3 + 0] = raw[i + 0];
            points[idx * 3 + 1] = raw[i + 1];
            points[idx * 3 + 2] = raw[i + 2];
            if (idx >= 1) {
                // The copy is needed because pointAt returns the same shared segVec, which the
                // next pointAt call would overwrite.
                Vec3 prev = new Vec3(pointAt(idx - 1));
                long segLen = prev.distance(new Vec3(pointAt(idx)));
                trackLength += segLen;
                distances[idx] = trackLength;
            }
            idx++;
        }
        Vec3 first = new Vec3(pointAt(0));
        Vec3 last = new Vec3(pointAt(points.length / 3 - 1));
        // The lap closes with the straight gap from the last point back to the first, so
        // trackLength is the sum of segment lengths plus that gap; distances[] keep the sums.
        trackLength += first.distance(last);
        halfLength = trackLength / 2L;
    }

    /**
     * Loads each of six meshes in turn through the static pending arrays; a missing key or file
     * leaves that mesh's arrays null.
     */
    public final void loadSurfaces(Config config) {
        loadMesh(config, "surface1");
        surface1Points = pendingPoints;
        surface1Heights = pendingHeights;
        pendingPoints = null;
        pendingHeights = null;

        loadMesh(config, "surface2");
        surface2Points = pendingPoints;
        surface2Heights = pendingHeights;
        pendingPoints = null;
        pendingHeights = null;

        loadMesh(config, "lightline1");
        lightLine1Points = pendingPoints;
        lightLine1Heights = pendingHeights;
        pendingPoints = null;
        pendingHeights = null;

        loadMesh(config, "lightline2");
        lightLine2Points = pendingPoints;
        lightLine2Heights = pendingHeights;
        pendingPoints = null;
        pendingHeights = null;

        loadMesh(config, "showline");
        showLinePoints = pendingPoints;
        showLineHeights = pendingHeights;
        pendingPoints = null;
        pendingHeights = null;

        loadMesh(config, "indicator");
        indicatorPoints = pendingPoints;
        indicatorHeights = pendingHeights;
        pendingPoints = null;
        pendingHeights = null;
    }

    /**
     * The order matters: findCurveBreaks fills the arrays that buildCurveIndicators reads and then
     * clears, and buildZones needs the curveSign that buildCurveIndicators creates. The h argument
     * is not read.
     */
    public final void buildCurveData(long distance, long h) {
        findCurveBreaks();
        buildCurveIndicators();
        buildZones(distance);
    }

    /**
     * Layout: 4 bytes skipped, a little-endian int count, then count records of three
     * little-endian shorts (x, y, z).
     */
    private void loadMesh(Config config, String key) {
        pendingPoints = null;
        pendingHeights = null;
        String filename;
        if ((filename = config.getString(key)) == null) {
            return;
        }
        byte[] data;
        if ((data = ResourceLoader.loadBytes("/" + filename)) == null) {
            return;
        }
        int off = 0;
        off += 4;
        int count = readInt(data, off); off += 4;
        int segIdx = 0;
        pendingPoints = new long[count];
        pendingHeights = new byte[count];
        for (int i = 0; i < count; i++) {
            long px = readShort(data, off); off += 2;
            long py = readShort(data, off); off += 2;
            long pz = readShort(data, off); off += 2;
            long h;
            // Height is y / 100 with Java truncation, clamped to 0..20: y = 1234 gives 12, y = -50
            // gives 0 and y = 2500 gives 20.
            if ((h = py / 100L) < 0) {
                h = 0;
            }
            if (h > 20) {
                h = 20;
            }
            pendingHeights[i] = (byte) h;
            // Passing the previous segment as the hint keeps the search local when consecutive
            // mesh points lie along the track.
            segIdx = nearestSegment(px << 20, pz << 20, segIdx);
            pendingPoints[i] = projectOntoSegment(px << 20, pz << 20, segIdx);
        }
    }

    /**
     * Scans from hint to the interval that contains pos. With boundaries {0, 10, 20}, pos 15 and
     * hint 0, it steps forward to hint 2 and returns 1; with pos 5 and hint 2, it steps back to 0
     * and returns 0. A null array gives -1.
     */
    public final int findIndex(long[] boundaries, long pos, int hint) {
        if (boundaries != null) {
            long boundary = boundaries[hint];
            if (pos > boundary) {
                while (pos > boundary && hint < boundaries.length - 1) {
                    hint++;
                    boundary = boundaries[hint];
                }
                return (hint - 1) % boundaries.length;
            }
            while (pos < boundary && hint > 0) {
                hint--;
                boundary = boundaries[hint];
            }
            return hint % boundaries.length;
        }
        return -1;
    }

    /**
     * Returns -1 when the array is null.
     */
    public final int byteAt(byte[] arr, int idx) {
        if (arr != null) {
            return arr[idx];
        }
        return -1;
    }

    /**
     * True when trackPos lies less than half a lap ahead of centerPos, with wrap-around. With
     * trackLength 100, trackPos 10 and centerPos 90 give (10 - 90 + 100) % 100 = 20, which is
     * true; 80 and 10 give 70, which is false.
     */
    public final boolean isInRange(long trackPos, long centerPos) {
        if ((trackPos - centerPos + trackLength) % trackLength < halfLength) {
            return true;
        }
        return false;
    }

    /**
     * Reads curvatureAt at each interior point as a signed radius: an absolute value of at least
     * 6291456000 (6000 units) counts as straight, and anything smaller counts as curved. Turning
     * from straight to curved records a start at i - 1, and curved to straight records an end at i
     * together with the average radius of that curve.
     */
    private int findCurveBreaks() {
        int n = points.length / 3;
        int[] breaks = new int[n * 2];
        long[] curvs = new long[n];
        int breakCount = 0;
        int curvatureCount = 0;
        // Starting from the straight threshold makes the course begin as if on a straight, so a
        // curve at point 1 records a start at 0.
        long prevCurvature = 6291456000L;
        int gentleCount = 0;
        long gentleSum = 0L;
        int i = 1;
        for (i = 1; i < n - 1; i++) {
            long curvature;
            if (Math.abs(curvature = curvatureAt(new Vec3(pointAt(i - 1)), new Vec3(pointAt(i)), new Vec3(pointAt(i + 1)))) >= 6291456000L) {
                if (Math.abs(prevCurvature) < 6291456000L) {
                    // A curve ends here; gentleCount is at least 1 because the previous point was
                    // curved, so the division is safe.
                    breaks[breakCount++] = i;
                    curvs[curvatureCount++] = gentleSum / gentleCount;
                }
            }
            else if (Math.abs(prevCurvature) >= 6291456000L) {
                // A curve starts at the previous point, and the running sum restarts with this
                // point's radius.
                breaks[breakCount++] = i - 1;
                gentleCount = 1;
                gentleSum = curvature;
            }
            else {
                // A sign flip between two curved points ends the current curve at i.
                if (prevCurvature < 0L && curvature > 0L || prevCurvature > 0L && curvature < 0L) {
                    breaks[breakCount++] = i;
                    curvs[curvatureCount++] = gentleSum / gentleCount;
                    // Setting the value to the threshold makes the next curved point look like a
                    // start after a straight, so the next curve begins at this same i.
                    curvature = 6291456000L;
                }
                else {
                    gentleCount++;
                    gentleSum += curvature;
                }
            }
            prevCurvature = curvature;
        }
        curveBreaks = new int[breakCount];
        for (i = 0; i < breakCount; i++) {
            curveBreaks[i] = breaks[i];
        }
        curvature = new long[curvatureCount];
        for (i = 0; i < curvatureCount; i++) {
            curvature[i] = curvs[i];
        }
        breaks = null;
        curvs = null;
        System.gc();
        // Prints the points as floats; 9.536743e-07F is 1 / 2^20.
        if (debug) {
            // 9.536743e-07F is 1 / 2^20, converting fixed point to float
            System.out.println("<<<<\tsample point number: " + (points.length / 3.0F));
            System.out.print("<<<<\tsample point: {");
            for (i = 0; i < points.length / 3; i++) {
                System.out.print(pointX(i) * 9.536743e-07F + "," + pointZ(i) * 9.536743e-07F + ",");
            }
            System.out.print("}\n");
        }
        return breakCount;
    }

    /**
     * When a curve ends at the same index where the next curve starts with the same radius sign,
     * both of those breaks are set to -1, which joins the two curves into one. This happens when a
     * single straight point separates them.
     */
    private void buildCurveIndicators() {
        for (int i = 0; i < curveBreaks.length / 2 - 1; i++) {
            int breakEnd = curveBreaks[i * 2 + 1];
            long curv = curvature[i];
            int next = i + 1;
            int nextBreakStart = curveBreaks[next * 2 + 0];
            long nextCurv = curvature[next];
            if (breakEnd == nextBreakStart) {
                if (curv < 0L && nextCurv < 0L || curv > 0L && nextCurv > 0L) {
                    curveBreaks[i * 2 + 1] = -1;
                    curveBreaks[next * 2 + 0] = -1;
                }
            }
        }
        curveSign = new byte[points.length / 3];
        for (int i = 0; i < curveSign.length; i++) {
            curveSign[i] = 0;
        }
        Vector indicators = new Vector();
        int i = 0;
        // i is always even here, so j = i / 2 is the curve's pair index; joined curves use the
        // radius of their first part.
        while (i < curveBreaks.length - 1) {
            int j = i / 2;
            long curv = curvature[j];
            int start = curveBreaks[i++];
            int end = -1;
            // Skips the -1 markers, so a joined curve runs from the first start to the last valid
            // end.
            while (end < 0) {
                end = curveBreaks[i++];
            }
            for (j = start; j < end; j++) {
                if (curv < 0L) {
                    curveSign[j] = -1;
                }
                if (curv > 0L) {
                    curveSign[j] = 1;
                }
            }
            indicators.addElement(new Integer(start));
            indicators.addElement(new Integer(end));
        }
        // Clears the break data, so buildCurveIndicators cannot run again without a fresh
        // findCurveBreaks.
        curvature = null;
        curveBreaks = null;
        System.gc();
        if (debug) {
            System.out.println("<<<<\tcurve indicator number: " + (float) indicators.size());
            System.out.print("<<<<\tcurve indicator: {");
            for (i = 0; i < indicators.size(); i += 2) {
                Vec3 start = new Vec3(pointAt(((Integer)indicators.elementAt(i + 0)).intValue()));
                Vec3 end = new Vec3(pointAt(((Integer)indicators.elementAt(i + 1)).intValue()));
                System.out.print(start.x * 9.536743e-07F + "," + start.z * 9.536743e-07F + ",");
                System.out.print(end.x * 9.536743e-07F + "," + end.z * 9.536743e-07F + ",");
            }
            System.out.print("}\n");
        }
    }

    private void buildZones(long seedDistance) {
        // Subtracts one unit (1048576) from half of seedDistance, then multiplies by 20.
        long baseOffset = (seedDistance / 2L - 1048576L) * 20L;
        // One zone per 2000 units (2097152000), plus one more: a 5000-unit track gives zones at 0,
        // 2000 and 4000.
        int zoneCount = (int)(trackLength / 2097152000L) + 1;
        zoneDistances = new long[zoneCount];
        sampleDistances = new long[zoneCount];
        zoneAngles = new long[zoneCount];
        int segHint = 0;
        for (int i = 0; i < zoneCount; i++) {
            long dist = i * 2097152000L;
            sampleDistances[i] = dist;
            segHint = findSegment(dist, segHint);
            byte sign = curveSign[segHint];
            // Scales baseOffset by (FixedMath.random(30) + 70) percent and by the turn sign, so
            // every zone that starts on a straight gets angle 0.
            long angle = baseOffset * (FixedMath.random(30) + 70) / 100L * sign;
            zoneAngles[i] = angle;
        }
    }

    // Signed radius of the circle through the three points, from the crossing of two bisectors.
    private long curvatureAt(Vec3 a, Vec3 b, Vec3 c) {
        Vec2 pa = new Vec2(a.x, a.z);
        Vec2 pb = new Vec2(b.x, b.z);
        Vec2 pc = new Vec2(c.x, c.z);

        Vec2 abDir = new Vec2(pb);
        abDir.subtract(pa);
        Vec2 abMid = new Vec2(pa);
        abMid.add(pb);
        // 524288 is one half in 20-bit fixed point, so this gives the midpoint of a and b.
        abMid.scale(524288L);
        Vec2 abMidPt = new Vec2(abMid);
        Vec2 abPerp = new Vec2(abMid);
        // Adding the perpendicular of the segment to its midpoint gives a second point on the
        // perpendicular bisector of ab.
        abPerp.add(abDir.perpendicular());

        Vec2 bcDir = new Vec2(pc);
        bcDir.subtract(pb);
        Vec2 bcMid = new Vec2(pb);
        bcMid.add(pc);
        bcMid.scale(524288L);
        Vec2 bcMidPt = new Vec2(bcMid);
        Vec2 bcPerp = new Vec2(bcMid);
        bcPerp.add(bcDir.perpendicular());

        // toAb is the direction of ab's bisector, and toBc runs from ab's midpoint to bc's
        // midpoint.
        Vec2 toAb = new Vec2(abPerp);
        toAb.subtract(abMidPt);
        Vec2 toBc = new Vec2(bcMidPt);
        toBc.subtract(abMidPt);

        Vec2 dir = new Vec2(bcPerp);
        dir.subtract(bcMidPt);
        dir.normalize();
        // With dir as a unit vector, the ratio cross2 / cross1 is how far along toAb the two
        // bisectors meet.
        long cross1 = toAb.cross(dir);
        long cross2 = toBc.cross(dir);

        // Parallel bisectors mean the three points are collinear, so the method returns 60000
        // units, well past the straight threshold.
        if (cross1 == 0L) {
            return 62914560000L;
        }

        // The ratio is kept in 20-bit fixed point; its sign tells which side of ab the centre lies
        // on, and that sign is carried into the radius.
        long scale = (cross2 << 20) / cross1;
        Vec2 center = new Vec2(toAb);
        center.scale(scale);
        center.add(abMidPt);
        // Subtracting a leaves the vector from a to the circle's centre, whose length is the
        // radius.
        center.subtract(pa);

        long radius = center.length();
        if (scale > 0L) {
            radius = -radius;
        }
        return radius;
    }

    /**
     * Builds the horizontal vector (-z, 0, x) in the reused rotatedVec and returns its cross
     * product with pos.
     */
    public final Vec3 transformPoint(Vec3 pos) {
        rotatedVec.x = -pos.z;
        rotatedVec.y = 0L;
        rotatedVec.z = pos.x;
        return rotatedVec.cross(pos);
    }

    public final Vec3 directionAt(long distance, int segHint) {
        return segmentDirection(findSegment(distance, segHint));
    }

    /**
     * The index wraps, so the last point's direction runs back to point 0 across the closing gap.
     */
    public final Vec3 segmentDirection(int seg) {
        int next = (seg + 1) % (points.length / 3);
        segmentDelta.set(pointAt(next));
        segmentDelta.subtract(pointAt(seg));
        return segmentDelta;
    }

    /**
     * Returns the vector from the position at t1 to the position t1 + t2 further along;
     * tmpPosition keeps the starting position.
     */
    public final Vec3 offsetPosition(long t1, int segHint, long t2) {
        Vec3 p0 = positionInSegment(t1, segHint);
        Vec3 out = tmpPosition;
        out.set(p0);
        // Both positions come from the same shared interpVec, so the start coordinates must be
        // saved before positionOnTrack overwrites them.
        long x0 = p0.x;
        long y0 = p0.y;
        long z0 = p0.z;
        Vec3 p1 = positionOnTrack(t1 + t2, segHint);
        long x1 = p1.x;
        long y1 = p1.y;
        long z1 = p1.z;
        out = segmentDelta;
        out.x = x1 - x0;
        out.y = y1 - y0;
        out.z = z1 - z0;
        return out;
    }

    public final int findSegment(long distance, int hint) {
        // Wraps distance into [0, trackLength) for any input above -trackLength.
        long d = (distance + trackLength) % trackLength;
        if (d >= segmentStart && d < segmentEnd) {
            return this.lastSegment;
        }
        // Clamping to [0, n - 2] keeps distances[hint + 1] in bounds; distances past the last
        // point resolve to the final stored segment.
        if (points.length / 3 - 1 <= hint) {
            hint = points.length / 3 - 2;
        }
        if (hint < 0) {
            hint = 0;
        }
        long dist;
        if ((dist = distances[hint]) <= d) {
            while (hint < distances.length - 2 && d > distances[hint + 1]) {
                hint++;
            }
        } else {
            // Steps back only while the segment start exceeds d by more than one unit, a small
            // tolerance around each boundary.
            while (dist - 1048576L > d && hint > 0) {
                hint--;
                dist = distances[hint];
            }
        }
        this.lastSegment = hint;
        segmentStart = distances[hint];
        segmentEnd = distances[hint + 1];
        return hint;
    }

    public final Vec3 positionOnTrack(long distance, int segHint) {
        currentSegment = findSegment(distance, segHint);
        return positionInSegment(distance, currentSegment);
    }

    /**
     * t is the 20-bit fraction of the way along the segment: with a segment starting at 100 units,
     * 50 units long, and d at 125 units, t is 524288, so the point sits halfway. A zero-length
     * segment makes the division throw ArithmeticException.
     */
    public final Vec3 positionInSegment(long distance, int seg) {
        currentSegment = seg;

        long d = (distance + trackLength) % trackLength;
        long segLen = distances[seg + 1] - distances[seg + 0];
        long t = ((d - distances[seg]) << 20) / segLen;

        return interpolatePoint(seg, t);
    }

    /**
     * Signed perpendicular distance from (px, pz) to the line of segment seg, measured in x/z.
     */
    public final long signedSegmentDistance(long px, long pz, int seg) {
        return pointSegmentSigned(px, pz, pointX(seg + 0), pointZ(seg + 0), pointX(seg + 1), pointZ(seg + 1));
    }

    // Track distance of the point projected onto its nearest segment.
    public final long projectOntoSegment(long px, long pz, int hint) {
        // Also primes the findSegment cache with this segment.
        int seg = nearestSegment(px, pz, hint);
        lastSegment = seg;
        segmentStart = distances[seg];
        segmentEnd = distances[seg + 1];
        long segDx = pointX(seg + 1) - pointX(seg);
        long segDz = pointZ(seg + 1) - pointZ(seg);
        projectOffset.setXY(px - pointX(seg), pz - pointZ(seg));
        long segLen;
        // A zero-length segment returns its end distance, which avoids the division below.
        if ((segLen = distances[seg + 1] - distances[seg]) == 0L) {
            return distances[seg + 1];
        }
        // 1099511627776 is 2^40, so invLen is 1 / segLen in 20-bit fixed point.
        long invLen = 1099511627776L / segLen;
        if (projectOffset.length() == 0L) {
            return distances[seg];
        }
        // Dot product of the offset with the x/z direction, where each component is divided by the
        // stored segment length. For a segment from (0, 0) to (10, 0) and a point at (4, 3), the
        // result is about 4 units.
        long along = ((segDx * invLen >> 20) * projectOffset.x >> 20) + ((segDz * invLen >> 20) * projectOffset.y >> 20);
        return (distances[seg] + along + trackLength) % trackLength;
    }

    public final Vec2 normalAt(long distance, int segHint) {
        int seg = findSegment(distance, segHint);
        return segmentNormal(seg);
    }

    private Vec2 normalVec;

    /**
     * The index wraps to 0 after the last point; the perpendicular is written into the shared
     * normalVec, so the result is overwritten by the next call.
     */
    public final Vec2 segmentNormal(int seg) {
        int j = seg + 1;
        if (j >= points.length / 3) {
            j = 0;
        }
        normalVec.setXY(pointX(j) - pointX(seg), pointZ(j) - pointZ(seg));
        normalVec.copyFrom(normalVec.perpendicular());
        return normalVec;
    }

    /**
     * Finds the segment with a search, then offsets the centreline position sideways by
     * sideOffset; the Vec2's y goes into z. It returns the shared interpVec.
     */
    public final Vec3 sidePosition(long distance, long sideOffset, int segHint) {
        Vec2 tangent = normalAt(distance, segHint);
        Vec3 out = positionOnTrack(distance, segHint);
        tangent.setLength(sideOffset);
        out.x += tangent.x;
        out.z += tangent.y;
        return out;
    }

    /**
     * Like sidePosition, but it uses segHint directly as the segment, with no search.
     */
    public final Vec3 sideOffsetPoint(long distance, long offset, int segHint) {
        Vec2 tangent = segmentNormal(segHint);
        Vec3 out = positionInSegment(distance, segHint);
        tangent.setLength(offset);
        out.x += tangent.x;
        out.z += tangent.y;
        return out;
    }

    // Walks forward, then backward, from the hinted segment while the distance keeps shrinking.
    private int nearestSegment(long px, long pz, int hint) {
        // If the point is more than half the hinted segment's length plus 2000 units from that
        // segment's midpoint, the local walk is skipped and every segment is scanned instead.
        long hintLen = (distances[hint + 1] - distances[hint]) / 2L;
        long midX = (pointX(hint + 1) + pointX(hint)) / 2L;
        long midZ = (pointZ(hint + 1) + pointZ(hint)) / 2L;
        midOffset.setXY(midX - px, midZ - pz);
        if (midOffset.length() > hintLen + 2097152000L) {
            return bruteForceSegment(px, pz);
        }

        int start = hint;
        int bestIdx = hint;
        long bestDist = pointSegmentDistance(px, pz, pointX(start), pointZ(start), pointX(start + 1), pointZ(start + 1));
        // Any exception thrown during the walk is swallowed, and the best segment found so far is
        // returned.
        try {
            int i = start + 1;
            boolean improved;
            do {
                // Segments run from 0 to n - 2, so walking past the last one wraps to segment 0,
                // and the closing gap is never tested.
                if (i >= points.length / 3 - 1) {
                    i = 0;
                }
                long dist = pointSegmentDistance(px, pz, pointX(i), pointZ(i), pointX(i + 1), pointZ(i + 1));
                improved = dist < bestDist;
                if (improved) {
                    bestDist = dist;
                    bestIdx = i;
                    i++;
                }
            } while (improved);
            // The backward walk has to beat the best found in the forward walk, not just the
            // starting segment.
            i = start - 1;
            do {
                if (i < 0) {
                    i = points.length / 3 - 2;
                }
                long dist = pointSegmentDistance(px, pz, pointX(i), pointZ(i), pointX(i + 1), pointZ(i + 1));
                improved = dist < bestDist;
                if (improved) {
                    bestDist = dist;
                    bestIdx = i;
                    i--;
                }
            } while (improved);
        } catch (Exception e) {
        }
        return bestIdx;
    }

    /**
     * Returns -1 when there are fewer than two points, or when no segment comes within 204800
     * units (214748364800).
     */
    private int bruteForceSegment(long px, long pz) {
        int best = -1;
        long bestDist = 214748364800L;
        for (int i = 0; i < points.length / 3 - 1; i++) {
            long dist;
            if ((dist = pointSegmentDistance(px, pz, pointX(i), pointZ(i), pointX(i + 1), pointZ(i + 1))) < bestDist) {
                bestDist = dist;
                best = i;
            }
        }
        return best;
    }

    private static Vec3 interpVec = new Vec3();

    /**
     * Linear interpolation with t as a 20-bit fraction, written into interpVec, which is static
     * and shared by every instance.
     */
    private Vec3 interpolatePoint(int idx, long t) {
        long x0 = pointX(idx);
        long x1 = pointX(idx + 1);
        long y0 = pointY(idx);
        long y1 = pointY(idx + 1);
        long z0 = pointZ(idx);
        long z1 = pointZ(idx + 1);
        interpVec.x = x0 + (((x1 - x0) * t) >> 20);
        interpVec.y = y0 + (((y1 - y0) * t) >> 20);
        interpVec.z = z0 + (((z1 - z0) * t) >> 20);
        return interpVec;
    }

    private static Vec2 segmentDir = new Vec2();
    private static Vec2 relativePos = new Vec2();

    /**
     * Both distance methods use the static segmentDir and relativePos as scratch, which is why
     * pointSegmentSigned sets them again itself.
     */
    public final long pointSegmentDistance(long px, long pz, long ax, long az, long bx, long bz) {
        segmentDir.setXY(bx - ax, bz - az);
        relativePos.setXY(px - ax, pz - az);
        long segLen = segmentDir.length();
        segmentDir.normalize();
        long proj;
        // A projection before a means the point lies behind a, so the distance to a is used.
        if ((proj = segmentDir.dot(relativePos)) < 0L) {
            return relativePos.length();
        }
        // A projection past the segment's length means the point lies beyond b, so the distance to
        // b is used.
        if (proj > segLen) {
            relativePos.setXY(px - bx, pz - bz);
            return relativePos.length();
        }
        return Math.abs(pointSegmentSigned(px, pz, ax, az, bx, bz));
    }

    /**
     * The negated cross product of the normalized direction with the offset from a.
     */
    public final long pointSegmentSigned(long px, long pz, long ax, long az, long bx, long bz) {
        segmentDir.setXY(bx - ax, bz - az);
        relativePos.setXY(px - ax, pz - az);
        segmentDir.normalize();
        // Because segmentDir is a unit vector, the size of this value is the perpendicular
        // distance, and its sign gives the side of the line.
        long side = segmentDir.cross(relativePos);
        return -side;
    }
}
