package unnamed;

public final class Bouncer {
   public int kind; // 0 = sphere, 1 = Z plane, 2 = Y plane, 3 = X plane, 4 = edge along X, 6 = edge along Z
   public Vec3 box;
   public int width;
   public int height;
   public int depth;
   public int damping;

   private static final Vec3 scratchA = new Vec3();
   private static final Vec3 scratchB = new Vec3();
   private static final Vec3 scratchC = new Vec3();
   private static final Vec3 scratchD = new Vec3();

   public Bouncer(int kind, int x, int y, int z, int width, int height, int depth, int damping) {
      this.kind = kind;
      this.box = new Vec3(x, y, z);
      this.width = width;
      this.height = height;
      this.depth = depth;
      this.damping = damping;
   }

   /**
    * Dispatches on kind and returns -1 for no hit, otherwise the hit result. Kinds 5 and above 6
    * always return -1; any hit clears GameState.pending.
    */
   public final int update(Actor actor) {
      int result = -1;
      switch (kind) {
         case 0:
            result = traceHit(actor.position, actor.velocity, this.width);
            break;
         case 1:
            result = bounceZ(actor);
            break;
         case 2:
            result = bounceY(actor);
            break;
         case 3:
            result = bounceX(actor);
            break;
         case 4:
            result = bounceEdgeX(actor);
            break;
         case 6:
            result = bounceEdgeZ(actor);
            break;
      }

      if (result != -1) {
         GameState.pending = 0;
      }

      return result;
   }

   // Plane at box.z spanning width along X and height along Y.
   // The actor is stopped on Z if its step crosses the plane inside that area.
   private int bounceZ(Actor actor) {
      if (actor.velocity.z == 0) {
         return -1;
      }
      int zDist;
      int zOld = actor.position.z;
      int zEnd = zOld + actor.velocity.z;
      
      if ((zOld < box.z && zEnd < box.z) || (zOld > box.z && zEnd > box.z)) {
         return -1;
      }
      
      // Distance to the plane, pulled back 640 toward the actor. Example: box.z 1000, zOld 0 gives
      // 360.
      zDist = box.z - zOld + (box.z > zOld ? -640 : 640);
      
      // t is the fraction of this step, in 8.8 fixed point (256 = whole step), at which the offset
      // plane is reached; velocity.z is nonzero here.
      int t = (zDist << 8) / actor.velocity.z;
      int x = actor.position.x + ((actor.velocity.x * t) >> 8);
      int y = actor.position.y + ((actor.velocity.y * t) >> 8);
      int hitZ;
      if (actor.velocity.z > 0) {
         // The resting Z is asymmetric: 896 below the plane on approach from below, 256 above it
         // from the other side.
         hitZ = box.z - 256 - 640;
      } else {
         hitZ = box.z + 256;
      }

      if (x >= box.x && x <= box.x + this.width && y >= box.y && y <= box.y + this.height) {
         actor.position.set(x, y, hitZ);
         if (actor.type == 10) {
            // This zeroes velocity.z rather than negating it, so type 10 actors stop on Z here
            // while bounceY and bounceX reflect.
            actor.velocity.z -= actor.velocity.z;
            actor.velocity.scale(this.damping);
         } else {
            // Other actors are pushed back by one step's Z velocity instead of having their
            // velocity changed.
            actor.position.z -= actor.velocity.z;
         }

         return 0;
      } else {
         return -1;
      }
   }

   // Plane at box.y spanning width along X and depth along Z.
   // The actor bounces on Y if its step crosses the plane inside that area.
   private int bounceY(Actor actor) {
      if (actor.velocity.y == 0) {
         return -1;
      }
      int yDist;
      int yOld = actor.position.y;
      int yEnd = yOld + actor.velocity.y;
      // Passes when the step touches or straddles box.y; an exact touch counts, unlike the strict
      // test in bounceZ.
      if ((yOld >= box.y || yEnd >= box.y) && (yOld <= box.y || yEnd <= box.y)) {
         yDist = box.y - yOld + (box.y > yOld ? -640 : 640);

         int t = (yDist << 8) / actor.velocity.y;
         int xNew = actor.position.x + ((actor.velocity.x * t) >> 8);
         int yNew;
         if (actor.velocity.y > 0) {
            yNew = box.y - 256;
         } else {
            yNew = box.y + 256;
         }

         int zNew = actor.position.z + ((actor.velocity.z * t) >> 8);
         // Z is clamped at 0 so a hit traced below the floor still tests against the area.
         if (zNew < 0) {
            zNew = 0;
         }

         if (xNew >= box.x && xNew <= box.x + this.width && zNew >= box.z && zNew <= box.z + this.depth) {
            actor.position.set(xNew, yNew, zNew);
            if (actor.type == 10) {
               actor.velocity.y = -actor.velocity.y;
               actor.velocity.scale(this.damping);
            } else {
               actor.position.y -= actor.velocity.y;
            }

            return 0;
         } else {
            return -1;
         }
      } else {
         return -1;
      }
   }

   // Plane at box.x spanning height along Y and depth along Z.
   // The actor bounces on X if its step crosses the plane inside that area.
   private int bounceX(Actor actor) {
      if (actor.velocity.x == 0) {
         return -1;
      }
      int xDist;
      int xOld = actor.position.x;
      int xEnd = xOld + actor.velocity.x;
      
      if ((xOld >= box.x || xEnd >= box.x) && (xOld <= box.x || xEnd <= box.x)) {
         
         xDist = box.x - xOld + (box.x > xOld ? -640 : 640);

         int t = (xDist << 8) / actor.velocity.x;
         int xNew;
         // The resting X sits 256 short of the plane on whichever side the actor came from.
         if (actor.velocity.x > 0) {
            xNew = box.x - 256;
         } else {
            xNew = box.x + 256;
         }

         int yNew = actor.position.y + ((actor.velocity.y * t) >> 8);
         int zNew = actor.position.z + ((actor.velocity.z * t) >> 8);
         if (zNew < 0) {
            zNew = 0;
         }

         if (yNew >= box.y && yNew <= box.y + this.height && zNew >= box.z && zNew <= box.z + this.depth) {

            actor.position.set(xNew, yNew, zNew);

            if (actor.type == 10) {
               actor.velocity.x = -actor.velocity.x;
               actor.velocity.scale(this.damping);
            } else {
               actor.position.x -= actor.velocity.x;
            }

            return 0;
         } else {
            return -1;
         }
      } else {
         return -1;
      }
   }

   // Rounded edge running along X from box.x over width.
   // The hit is traced in the Y-Z plane and the velocity is reflected off the edge.
   private int bounceEdgeX(Actor actor) {
      // Project onto the Y-Z plane by pinning X to the edge and dropping X motion, so traceHit
      // treats the edge as a circle of radius height.
      scratchA.set(actor.position);
      scratchA.x = box.x;
      scratchB.set(actor.velocity);
      scratchB.x = 0;
      int len = traceHit(scratchA, scratchB, this.height);
      if (len == -1) {
         return -1;
      } else {
         // Move only as far as the traced hit, then restore real X to check the hit lies within
         // the edge's length.
         scratchB.setLength(len);
         scratchA.x = actor.position.x;
         scratchA.add(scratchB);
         if (!(scratchA.x < box.x) && !(scratchA.x > box.x + this.width)) {
            // scratchA becomes the Y-Z offset from the edge axis, the normal used for reflection.
            scratchA.subtract(box);
            scratchA.x = 0;
            // v minus 2*(v.n/|n|^2)*n with the ratio in 8.8 fixed point; lengthSquared must be
            // nonzero, which holds unless the hit lands exactly on the axis.
            int dot = (actor.velocity.dot(scratchA) << 8) / scratchA.lengthSquared();
            dot <<= 1;
            scratchA.scale(dot);
            actor.velocity.subtract(scratchA);
            actor.velocity.scale(this.damping);
            return 0;
         } else {
            return -1;
         }
      }
   }

   // Rounded edge running along Z from box.z over depth.
   // The hit is traced in the X-Y plane and the velocity is reflected off the edge.
   private int bounceEdgeZ(Actor actor) {
      scratchA.set(actor.position);
      scratchA.z = box.z;
      scratchB.set(actor.velocity);
      scratchB.z = 0;
      int len = traceHit(scratchA, scratchB, this.width);
      if (len == -1) {
         return -1;
      } else {
         scratchB.setLength(len);
         scratchA.z = actor.position.z;
         scratchA.add(scratchB);
         if (!(scratchA.z < box.z) && !(scratchA.z > box.z + this.depth)) {
            scratchA.subtract(box);
            scratchA.z = 0;
            int dot = (actor.velocity.dot(scratchA) << 8) / scratchA.lengthSquared();
            dot <<= 1;
            scratchA.scale(dot);
            actor.velocity.subtract(scratchA);
            // Unlike bounceEdgeX, non type 10 actors are damped with a fixed factor 76 instead of
            // damping.
            if (actor.type == 10) {
               actor.velocity.scale(this.damping);
            } else {
               actor.velocity.scale(76);
            }

            return 0;
         } else {
            return -1;
         }
      }
   }

   /**
    * Ray against sphere at box with radius plus 640. Returns the distance along velocity to entry,
    * or -1 on a miss, a receding ray or a hit beyond this step.
    */
   private int traceHit(Vec3 position, Vec3 velocity, int radius) {
      int distance = this.box.distance(position);

      // Too far away to reach this step
      if (velocity.length() < distance - (radius + 640)) {
         return -1;
      } else {
         scratchC.set(velocity);
         scratchC.setLength(256);
         scratchD.set(this.box);
         scratchD.subtract(position);
         int dot = scratchC.dot(scratchD);

         // Facing away
         if (dot <= 0) {
            return -1;
         } else {
            int len = scratchD.length();
            // b is squared perpendicular distance from centre to ray, c the squared radius, both
            // shifted right 8 to keep products within int.
            int b = ((len * len) >> 8) - ((dot * dot) >> 8);
            int r = radius + 640;
            int c = r * r >> 8;

            if (b >= c) {
               return -1;
            } else {
               int val = c - b;
               if (val < 0) {
                  return -1;
               } else {
                  int x = Vec3.sqrt(val);
                  // Entry distance is projection minus half-chord; the root of a value scaled down
                  // by 256 is shifted left 4 (times 16) to undo that scaling.
                  int t = dot - (x << 4);
                  int len2 = velocity.length();
                  if (len2 < t) {
                     return -1;
                  } else {
                     return t;
                  }
               }
            }
         }
      }
   }
}
