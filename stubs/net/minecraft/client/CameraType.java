// Stand-in for Minecraft's CameraType (host, not rebuilt): first person, third person from behind or from the front.
package net.minecraft.client;

public enum CameraType {
    FIRST_PERSON, THIRD_PERSON_BACK, THIRD_PERSON_FRONT
}
