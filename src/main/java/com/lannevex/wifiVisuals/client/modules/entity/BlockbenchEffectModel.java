/*
 * Loads a Blockbench .bbmodel resource and a matching texture for an effect id, flattening each
 * top-level outliner group into a named Part that holds a list of textured quad vertices. The
 * constructor runs bake once. bake indexes cubes by uuid, then for each group calls bakeCube.
 * bakeCube emits four vertices per textured face, already rotated about the cube pivot, made
 * relative to the group origin and scaled from pixels to blocks. Callers fetch a Part by group
 * name and call draw each frame to stream those vertices into a vertex consumer, scaled, rotated
 * and placed relative to the camera.
 */
package com.lannevex.wifiVisuals.client.modules.entity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lannevex.wifiVisuals.client.compat.Mc;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_4588;
import net.minecraft.class_4608;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
final class BlockbenchEffectModel {
  /**
   * Blockbench coordinates are in sixteenths of a block; multiplying by this converts them to
   * block units.
   */
  private static final float UNIT = 1f / 16f;
  private static final String[] FACE_NAMES =
      {"north", "east", "south", "west", "up", "down"};
  /**
   * One row per entry of FACE_NAMES, listing that face's four cube corners in emit order; bit 0 of
   * a corner picks to.x over from.x, bit 1 picks to.y and bit 2 picks to.z, so corner 3 is (to.x,
   * to.y, from.z).
   */
  private static final int[][] CORNERS = {
      {3, 2, 0, 1}, {7, 3, 1, 5}, {6, 7, 5, 4},
      {2, 6, 4, 0}, {2, 3, 7, 6}, {4, 5, 1, 0}
  };

  private final class_2960 texture;
  /**
   * Immutable map from outliner group name to baked part; during baking a later group with the
   * same name replaces an earlier one.
   */
  private final Map<String, Part> parts;

  BlockbenchEffectModel(String id) {
    texture = class_2960.method_60655("wifi-visuals",
        "textures/effects/" + id + ".png");
    parts = bake("/assets/wifi-visuals/models/effects/" + id + ".bbmodel");
  }

  class_1921 layer() { return Mc.capeLayer(texture); }

  class_1921 translucentLayer() { return Mc.skinLayer(texture); }

  /**
   * Throws instead of returning null, so a wrong group name fails where the part is requested.
   */
  Part part(String name) {
    Part part = parts.get(name);
    if (part == null) throw new IllegalStateException("Missing effect model part: " + name);
    return part;
  }

  @Environment(EnvType.CLIENT)
  private record Vertex(float x, float y, float z, float u, float v) {}

  @Environment(EnvType.CLIENT)
  static final class Part {
    /**
     * Group origin in block units, shifted by 8 pixels on x and z, so origin (8, 24, 8) becomes
     * (0, 1.5, 0).
     */
    final float x, y, z;
    private final List<Vertex> vertices;

    private Part(Vector3f origin, List<Vertex> vertices) {
      x = (origin.x - 8f) * UNIT;
      y = origin.y * UNIT;
      z = (origin.z - 8f) * UNIT;
      this.vertices = List.copyOf(vertices);
    }

    /**
     * Each vertex is scaled by width on x and z and by height on y, rotated in yaw-pitch-roll
     * (YXZ) order, then offset by the world position minus the camera. That subtraction is done in
     * double before the float cast, so precision holds far from the world origin. Vertices go out
     * in the four-per-face groups bakeCube produced, with the same tint, overlay, light and normal
     * for all of them.
     */
    void draw(class_4588 target, class_243 camera, double x, double y, double z,
        float yaw, float pitch, float roll, float width, float height, int tint) {
      Quaternionf rotation = new Quaternionf().rotationYXZ(yaw, pitch, roll);
      Vector3f vertex = new Vector3f();
      double cx = x - camera.field_1352;
      double cy = y - camera.field_1351;
      double cz = z - camera.field_1350;
      for (Vertex p : vertices) {
        rotation.transform(vertex.set(p.x * width, p.y * height, p.z * width));
        target.method_22912((float) (cx + vertex.x), (float) (cy + vertex.y), (float) (cz + vertex.z))
            .method_39415(tint)
            .method_22913(p.u, p.v)
            .method_22922(class_4608.field_21444)
            .method_60803(0xf000f0)
            .method_22914(0f, 1f, 0f);
      }
    }
  }

  /**
   * The resource is parsed as one JSON object, and its resolution gives the texture size in
   * pixels, used to normalise UVs to 0..1. Only IOException, including a missing resource, is
   * wrapped into IllegalStateException.
   */
  private static Map<String, Part> bake(String resource) {
    try (InputStream input = BlockbenchEffectModel.class.getResourceAsStream(resource)) {
      if (input == null) throw new IOException("Missing " + resource);
      JsonObject model = JsonParser
          .parseReader(new InputStreamReader(input, StandardCharsets.UTF_8))
          .getAsJsonObject();
      JsonObject resolution = model.getAsJsonObject("resolution");
      float width = resolution.get("width").getAsFloat();
      float height = resolution.get("height").getAsFloat();
      Map<String, JsonObject> elements = new HashMap<>();
      // Cubes are indexed by uuid because outliner children refer to them by uuid rather than by
      // position.
      for (JsonElement e : model.getAsJsonArray("elements")) {
        JsonObject cube = e.getAsJsonObject();
        elements.put(cube.get("uuid").getAsString(), cube);
      }
      Map<String, Part> parts = new HashMap<>();
      // Each top-level outliner entry is read as a group with origin, children and name, and every
      // child must be a string uuid of an element.
      for (JsonElement e : model.getAsJsonArray("outliner")) {
        JsonObject group = e.getAsJsonObject();
        Vector3f origin = vector(group.getAsJsonArray("origin"));
        List<Vertex> vertices = new ArrayList<>();
        for (JsonElement child : group.getAsJsonArray("children")) {
          bakeCube(elements.get(child.getAsString()), origin, width, height, vertices);
        }
        parts.put(group.get("name").getAsString(), new Part(origin, vertices));
      }
      return Map.copyOf(parts);
    } catch (IOException e) {
      throw new IllegalStateException("Cannot load effect model " + resource, e);
    }
  }

  /**
   * The cube rotation is given in degrees, so it is converted to radians and applied in XYZ order
   * about the cube's own pivot. Then the group origin is subtracted and the result scaled to
   * blocks. Faces whose texture is JSON null are skipped. Every other face yields four vertices
   * whose UVs run (u0,v0), (u1,v0), (u1,v1), (u0,v1) by j. Example: uv [0, 0, 8, 16] on a 32×16
   * texture gives u 0..0.25 and v 0..1.
   */
  private static void bakeCube(
      JsonObject cube, Vector3f origin, float width, float height, List<Vertex> result) {
    Vector3f from = vector(cube.getAsJsonArray("from"));
    Vector3f to = vector(cube.getAsJsonArray("to"));
    Vector3f pivot = vector(cube.getAsJsonArray("origin"));
    Vector3f angle = cube.has("rotation")
        ? vector(cube.getAsJsonArray("rotation")).mul((float) Math.PI / 180f)
        : new Vector3f();
    Quaternionf rotation = new Quaternionf().rotationXYZ(angle.x, angle.y, angle.z);
    JsonObject faces = cube.getAsJsonObject("faces");
    Vector3f position = new Vector3f();
    for (int i = 0; i < FACE_NAMES.length; i++) {
      JsonObject face = faces.getAsJsonObject(FACE_NAMES[i]);
      if (face.get("texture").isJsonNull()) continue;
      JsonArray uv = face.getAsJsonArray("uv");
      float u0 = uv.get(0).getAsFloat() / width;
      float v0 = uv.get(1).getAsFloat() / height;
      float u1 = uv.get(2).getAsFloat() / width;
      float v1 = uv.get(3).getAsFloat() / height;
      for (int j = 0; j < 4; j++) {
        int corner = CORNERS[i][j];
        position.set((corner & 1) == 0 ? from.x : to.x,
            (corner & 2) == 0 ? from.y : to.y,
            (corner & 4) == 0 ? from.z : to.z);
        rotation.transform(position.sub(pivot)).add(pivot).sub(origin).mul(UNIT);
        result.add(new Vertex(position.x, position.y, position.z,
            j == 0 || j == 3 ? u0 : u1,
            j < 2 ? v0 : v1));
      }
    }
  }

  private static Vector3f vector(JsonArray a) {
    return new Vector3f(a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat());
  }
}
