/*
 * Stand-in for the phone's built-in micro3D v3 engine: the game only names this type.
 */
package com.mascotcapsule.micro3d.v3;

public class Light {
}
