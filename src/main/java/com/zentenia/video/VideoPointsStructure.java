/*
 * Loads and saves per-frame mask transforms (a MaskInfo list plus frame width and height) as a
 * points.json file under the app's external files directory, at assets/movies/<clip>/points.json.
 * readStructure reads that file through loadTextFile and hands the text to parse, while
 * writeStructure builds the same layout by string concatenation so its output can be read back.
 * parseAECoords turns a tab-separated keyframe export, read line by line by readAECoords, into one
 * MaskInfo per frame. It fills position, scale and rotation from separate sections and leaves
 * frames without a keyframe at placeholder values.
 */
package com.zentenia.video;

import android.content.Context;
import android.graphics.PointF;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoPointsStructure {
    /**
     * Frame dimensions; they stay at 0 unless parse or parseAECoords sets them.
     */
    public int width = 0;
    public int height = 0;


    /**
     * The list is stored as given, not copied, so later changes made by the caller show here; in
     * parseAECoords output the index is the frame number.
     */
    private List<MaskInfo> points;

    public VideoPointsStructure(List<MaskInfo> points) {
        this.points = points;
    }

    public List<MaskInfo> getPoints() {
        return points;
    }

    public void setPoints(List<MaskInfo> points) {
        this.points = points;
    }

    /**
     * JSON keys shared by parse and writeStructure; both must use the same keys or saved files
     * stop loading.
     */
    private static final String POINTS = "points";
    private static final String POINT_X = "pointX";
    private static final String POINT_Y = "pointY";
    private static final String POINT_SCALE = "pointScale";
    private static final String POINT_ROTATION = "pointRotation";

    /**
     * Requires width, height, and pointX and pointY on every entry, since getInt and getDouble
     * throw JSONException when a key is missing; scale and rotation default to 1.0 and 0.0 when
     * absent. org.json converts numeric strings, so the quoted values that writeStructure emits
     * still parse.
     */
    private static VideoPointsStructure parse(String jsonData) throws JSONException {
        JSONObject structureJSON = new JSONObject(jsonData);
        JSONArray pointsJSON = structureJSON.getJSONArray(POINTS);

        int width = structureJSON.getInt("width");
        int height = structureJSON.getInt("height");

        List<MaskInfo> points = new ArrayList<>();
        for (int i = 0; i < pointsJSON.length(); i++) {
            JSONObject pointJSON = pointsJSON.getJSONObject(i);
            float centerX = (float) pointJSON.getDouble(POINT_X);
            float centerY = (float) pointJSON.getDouble(POINT_Y);
            float scale = (float) pointJSON.optDouble(POINT_SCALE, 1.0);
            float rotation = (float) pointJSON.optDouble(POINT_ROTATION, 0.0);
            PointF point = new PointF(centerX, centerY);

            points.add(new MaskInfo(point, scale, rotation));
        }

        VideoPointsStructure structure = new VideoPointsStructure(points);
        structure.setPoints(points);
        structure.width = width;
        structure.height = height;

        return structure;
    }

    /**
     * Returns null when the text is not valid JSON, which includes the empty string that
     * loadTextFile returns when the file could not be read.
     */
    public static VideoPointsStructure readStructure(Context context, String clipName) {
        VideoPointsStructure structure = null;
        try {
            String presetJson = loadTextFile(context, clipName);
            structure = parse(presetJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return structure;
    }

    private static String loadTextFile(Context context, String clipName) {
        // Same path as writeStructure builds, so one clip name maps to one file for both reading
        // and writing.
        String path = context.getExternalFilesDir(null).toString() + "/assets/movies/" + clipName + "/points.json";
        File file = new File(path);

        StringBuilder text = new StringBuilder();

        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;

            // Each line is re-joined with '\n', so the text matches the file apart from the final
            // newline; on IOException the partial text read so far is returned.
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return text.toString();
    }


    public static void writeStructure(Context context, String clipName, VideoPointsStructure structure) {
        String path = context.getExternalFilesDir(null).toString() + "/assets/movies/" + clipName + "/points.json";
        File file = new File(path);

        List<MaskInfo> points = structure.getPoints();

        // Produces text such as {"width": "720","height": "1280", "points": [{"pointX":
        // "10.5",...}]}, where every number is written as a quoted string from its toString form.
        String json = "{" + "\n";
        json = json+"\"width\": \""+structure.width+"\",";
        json = json+"\"height\": \""+structure.height+"\",";

        json = json+"\n\""+"points"+"\": [";
        for (int i=0; i<points.size();i++) {

            // A comma goes before each entry after the first, so no trailing comma appears; an
            // empty list gives an empty array.
            if (i != 0) {
                json = json + "\n," + "{";
            } else {
                json = json + "\n{";
            }

            json = json+"\""+POINT_X+"\": \""+points.get(i).origin.x+"\",";
            json = json+"\""+POINT_Y+"\": \""+points.get(i).origin.y+"\",";
            json = json+"\""+POINT_SCALE+"\": \""+points.get(i).scale+"\",";
            json = json+"\""+POINT_ROTATION+"\": \""+points.get(i).rotation+"\"";

            json = json + "\n" + "}";
        }
        json +="\n"+"]"+"\n"+"}";

        // Creates the clip directory first, because FileOutputStream throws FileNotFoundException
        // when the parent directory is missing.
        file.getParentFile().mkdirs();


        try {
            OutputStream out = new FileOutputStream(file);
            out.write(json.getBytes());
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }


    }


    /**
     * The width and height lines must come before frame_count, because the header scan stops as
     * soon as frame_count is read. The frame count fixes how many MaskInfo entries exist, and the
     * frame numbers in the sections index into that list.
     */
    public static VideoPointsStructure parseAECoords(File file) {

        List<MaskInfo> pointList  = new ArrayList<>();

        List<String> coords = readAECoords(file);

        int width = 0;
        int height = 0;
        int frameCount = -1;

        int i;


        for (i=0;i<coords.size();i++){
            String line = coords.get(i);
            // Header lines are split on any run of whitespace, so "width 1920" gives data[1] =
            // "1920".
            String[] data = line.split("\\s+");
            if (line.startsWith("width")) {
                width = Integer.parseInt(data[1]);
                Log.d("AECoords", "width = " + width);
            }

            if (line.startsWith("height")) {
                height = Integer.parseInt(data[1]);
                Log.d("AECoords", "height = " + height);
            }

            if (line.startsWith("frame_count")) {
                frameCount = Integer.parseInt(data[1]);
                Log.d("AECoords", "frameCount = " + frameCount);
            }
            if (frameCount != -1) break;
        }

        Log.d("AECoords", "set default values");
        // Frames without a keyframe keep an off-screen placeholder position
        for (i=0; i<frameCount;i++) {
            // Each frame gets its own PointF, so setting one frame's origin below does not move
            // any other frame.
            pointList.add(new MaskInfo(new PointF(1.0737418E09F, 1.0737418E09F), 1.0f, 0.0f));
        }

        // A section starts at its exact marker line and ends at the next empty line; the tab-split
        // rows in between hold the frame in data[1] and values after it.
        boolean inSection = false;
        for (i=0;i<coords.size();i++){
            String line = coords.get(i);
            String[] data = line.split("\t");

            if (line.equals("Transform\tPosition")) {
                inSection = true;
            }

            if (line.equals("")) {
                inSection = false;
            }

            try {
                // The marker line splits into only two fields and fails the length check, and
                // column-title rows fail number parsing and are skipped by the catch. For example,
                // the row "\t12\t320.5\t240" sets frame 12's origin to (320.5, 240).
                if (inSection && data.length>3) {
                    // The frame is parsed as a double and then truncated, so "12.0" maps to index
                    // 12.
                    double nFrame = Double.parseDouble(data[1]);
                    int frameNumber = (int) nFrame;

                    float x = Float.parseFloat(data[2]);
                    float y = Float.parseFloat(data[3]);

                    pointList.get(frameNumber).origin.x = x;
                    pointList.get(frameNumber).origin.y = y;

                    Log.d("AECoords", "frame "+frameNumber +" x = "+pointList.get(frameNumber).origin.x+" y = "+pointList.get(frameNumber).origin.y);
                }
            } catch (NumberFormatException e) {
                continue;
            }

        }

        inSection = false;
        for (i=0;i<coords.size();i++){
            String line = coords.get(i);
            String[] data = line.split("\t");

            if (line.equals("Transform\tScale")) {
                inSection = true;
            }

            if (line.equals("")) {
                inSection = false;
            }

            try {
                if (inSection && data.length>2) {
                    double nFrame = Double.parseDouble(data[1]);
                    int frameNumber = (int) nFrame;
                    float scale =Float.parseFloat( data[2]);

                    // Scale is read as a percentage, so 150 becomes 1.5 and 100 becomes 1.0; only
                    // the first value column is used.
                    pointList.get(frameNumber).scale = scale/100.0f;

                    Log.d("AECoords", "frame "+frameNumber +" scale = "+pointList.get(frameNumber).scale);
                }
            } catch (NumberFormatException e) {
                continue;
            }
        }


        inSection = false;
        for (i=0;i<coords.size();i++){
            String line = coords.get(i);
            String[] data = line.split("\t");

            if (line.equals("Transform\tRotation")) {
                inSection = true;
            }

            if (line.equals("")) {
                inSection = false;
            }

            try {
                if (inSection && data.length>2) {
                    double nFrame = Double.parseDouble(data[1]);
                    int frameNumber = (int) nFrame;
                    float rotation =Float.parseFloat( data[2]);

                    // Rotation is stored unchanged, in whatever units the export gives.
                    pointList.get(frameNumber).rotation = rotation;

                    Log.d("AECoords", "frame "+frameNumber +" rotation = "+pointList.get(frameNumber).rotation);
                }
            } catch (NumberFormatException e) {
                continue;
            }
        }





        VideoPointsStructure structure = new VideoPointsStructure(pointList);
        structure.setPoints(pointList);
        structure.width = width;
        structure.height = height;

        return structure;
    }


    /**
     * Returns each line without its terminator; on IOException it returns the lines read so far,
     * or an empty list if the file could not be opened.
     */
    public static List<String> readAECoords(File file) {
        List<String> coords = new ArrayList<>();

        BufferedReader br;
        try {
            br = new BufferedReader(new FileReader(file));
            String line = br.readLine();
            while (line!=null) {
                coords.add(line);
                line = br.readLine();
            }
            br.close();
        } catch (IOException e) {
            return coords;
        }

        return coords;
    }


}
