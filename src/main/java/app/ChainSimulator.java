/*
 * Parses a comma-separated numeric resource into point chains with scaled points and key times,
 * then on each update moves every active chain's position along its points and passes it to the
 * chain's link for a collision test. The constructor loads and parses once, and update then runs
 * repeatedly. setPinned and setPosition act on single chains by index. release must come last,
 * since it nulls chains but leaves chainCount unchanged.
 */
package app;

import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.DataInputStream;

public final class ChainSimulator {
	byte[] fileBytes = new byte[1200];
	/**
	 * Parsed numbers in file order. values[0] is the chain count, and each chain has a point count
	 * followed by four values per point (x, y, z, time), laid out as parseChains reads them.
	 */
	float[] values = new float[300];
	int index;
	public byte chainCount;
	PointChain[] chains;
	int scale;
	public ChainSimulator(String fileName, int scale) {
		try {
			this.scale = scale;
			parseChains(fileName);
		} catch (Exception e) {
			System.out.println("Scripting  Exception " + e);
		}

	}

	private void loadFile(String fileName) {
		DataInputStream reader = null;
		try {
			reader = new DataInputStream(getClass()
					.getResourceAsStream("/" + fileName));
			byte[] bodyBytes = new byte[reader.available()];
			reader.read(bodyBytes);
			for (int i = 0; i < bodyBytes.length; i++) {
				index = i;
				fileBytes[index] = bodyBytes[i];
			}
			int pos = 0;
			String str = "";
			// Splits on commas, skips line breaks and stops at '!'. Each token is parsed as a
			// float and truncated to an int, so "12.7,3," stores 12 and 3. Text with no comma
			// after it is never stored.
			for (int i = 0; i < bodyBytes.length; i++) {
				if (((char) fileBytes[i] == '!')) {
					reader.close();
					return;
				}
				if ((char) fileBytes[i] == '\n' || (char) fileBytes[i] == '\r') {
				} else {
					if (((char) fileBytes[i] == ',')) {
						values[pos] = 0;
						values[pos] = ((int) Float.parseFloat(str));
						str = "";
						pos++;
					} else {
						str = str + (char) fileBytes[i];
					}
				}
			}
		} catch (Exception e) {
			System.out.println(" Scripting Reading ASE: " + e.toString());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/* it can sample normal scripted action from ASE file */
	private void parseChains(String fileName) {
		int offset = 0;
		int index = 0;
		byte cCount = 0;
		try {

			loadFile(fileName);
		} catch (Exception e) {
			System.out.println("Error reading file");
		}
		// With a count of zero, chains stays null and update's loop never runs.
		chainCount = (byte) values[0];
		if (chainCount == 0)
			return;

		chains = new PointChain[chainCount];
		for (int j = 0; j < chainCount; j++) {
			chains[j] = new PointChain();
		}
		// INITIALIZE THE CHAIN
		cCount = 0;
		for (int s = 0; s < chainCount; s++) {
			if (s != 0) {

				// Skips the previous chain's 4*count+2 slots. A first chain of 2 points gives
				// offset 10, so the next count is read from values[11] and its points start at
				// values[12].
				offset += cCount * 3 + cCount + 2;
			}
			chains[s].count = (byte) values[offset + 1];
			cCount = chains[s].count;
			chains[s].points = new Vector3D[cCount];
			chains[s].times = new int[cCount];
			for (int j = 0; j < cCount; j++) {
				chains[s].points[j] = new Vector3D(0, 0, 0);
				chains[s].times[j] = 0;
				chains[s].pinned = false;
			}
			if (s == 0) {
				index = 2;
			} else {
				index = 2 + offset;
			}

			try {
				for (int j = 0; j < cCount; j++)
				// per chain count
				{

					// Converts a file value v to a coordinate as scale*4096*v/500: v = 250 with
					// scale 1 gives 2048. Times are truncated, then multiplied by 4/3 in integer
					// arithmetic, so 300 becomes 400.
					chains[s].points[j].setX((int) (scale * (4096 * values[index]) / 500));
					chains[s].points[j].setY((int) (scale * (4096 * values[index + 1]) / 500));
					chains[s].points[j].setZ((int) (scale * (4096 * values[index + 2]) / 500));
					chains[s].times[j] = ((int) values[index + 3] * 4) / 3;
					index += 4;
				}
				// Only components are copied, so later changes to position leave points[0] intact.
				chains[s].position.x = chains[s].points[0].x;
				chains[s].position.y = chains[s].points[0].y;
				chains[s].position.z = chains[s].points[0].z;
			} catch (Exception e) {
				System.out.println("Scripting Error assigning values");
				e.printStackTrace();
			}
		}
	}

	/**
	 * An unpinned chain resting at index 0 with timer 0 is skipped, so it stays at its first
	 * point.
	 */
	public final void update(int speed_mult, CollisionBox collisionBox) {
		Vector3D dir = new Vector3D(0, 0, 0);
		Vector3D pos;
		int i = 0;
		int count;
		int index = 0;
		float diff = 0;
		int stop_time = 0;
		float dist = 0;
		for (i = 0; i < chainCount; i++) // per chain count
		{

			index = chains[i].index;
			count = index + 1;

			if (chains[i].pinned || index != 0 || chains[i].timer != 0) {
				try {
					stop_time = chains[i].times[index];
					int end_time = chains[i].times[count];
					// Computes the step per call. The duration is divided by speed_mult, and the
					// distance is divided by that result: a 1000-unit segment lasting 400 with
					// speed_mult 2 moves 1000/200 = 5 per call. A zero-length segment uses the
					// duration-based value instead, raised to at least 12.
					diff = (end_time - stop_time) / speed_mult;
					dir.x = chains[i].points[count].x - chains[i].points[index].x;
					dir.y = chains[i].points[count].y - chains[i].points[index].y;
					dir.z = chains[i].points[count].z - chains[i].points[index].z;
					dist = length(dir);
					dir.unit();
					if (dist > 0) {
						diff = dist / diff;
					} else {
						if (diff < 12) {
							diff = 12;
						}
					}
					// The timer holds the distance travelled so far. add returns a new vector, so
					// clamping position never alters points.
					chains[i].timer += diff;
					dir.x = (int) ((long) dir.x * chains[i].timer / 4096);
					dir.y = (int) ((long) dir.y * chains[i].timer / 4096);
					dir.z = (int) ((long) dir.z * chains[i].timer / 4096);
					pos = add(dir, chains[i].points[index]);
					chains[i].position = pos;
					if (((dir.z > 0 && chains[i].position.z > chains[i].points[count].z)
							|| (dir.z < 0 && chains[i].position.z < chains[i].points[count].z))) {
						chains[i].position.z = chains[i].points[count].z;
					}
					if (((dir.x > 0 && chains[i].position.x > chains[i].points[count].x)
							|| (dir.x < 0 && chains[i].position.x < chains[i].points[count].x))) {
						chains[i].position.x = chains[i].points[count].x;
					}
					if (((dir.y > 0 && chains[i].position.y > chains[i].points[count].y)
							|| (dir.y < 0 && chains[i].position.y < chains[i].points[count].y))) {
						chains[i].position.y = chains[i].points[count].y;
					}
					chains[i].link.setPosition(chains[i].position);
					chains[i].link.checkCollision(collisionBox);
					// Advances once the timer passes the segment length, or, for a zero-length
					// segment, a 45th of its duration. index wraps after count-2, so with 3 points
					// it cycles 0, 1, 0, and index+1 always names a valid point.
					if (((chains[i].timer > dist) && dist > 0) || (chains[i].timer > (end_time - stop_time) / 45 && dist == 0)) {
						chains[i].timer = 0;
						chains[i].index++;
						if (chains[i].index > chains[i].count - 2) {
							chains[i].index = 0;
						}
						if (index == chains[i].count - 1)
							chains[i].timer = 0;

					}
				} catch (Exception e) {
					System.out.println("Scripting update : Error detected" + e);

				}
			}
		}
	}

	/**
	 * An active chain overwrites this position on its next update.
	 */
	public final void setPosition(int xpos, int ypos, int zpos, int index) {
		chains[index].position.x = xpos;
		chains[index].position.y = ypos;
		chains[index].position.z = zpos;
	}

	private static Vector3D add(Vector3D vector1, Vector3D vector2) {
		Vector3D o2 = new Vector3D(0, 0, 0);
		o2.x = vector1.x + vector2.x;
		o2.y = vector1.y + vector2.y;
		o2.z = vector1.z + vector2.z;
		return o2;
	}

	private static int length(Vector3D vector) {
		return (int) Math.sqrt(vector.x * vector.x + vector.y * vector.y + vector.z * vector.z);
	}

	/**
	 * A pinned chain keeps updating even while resting at its first point.
	 */
	public final void setPinned(int index, boolean isPinned) {
		chains[index].pinned = isPinned;
	}

	public final void release() {
		fileBytes = null;
		values = null;
		for (int i = 0; i < this.chainCount; i++) {
			for (int j = 0; j < chains[i].count; j++) {
				chains[i].position = null;
				chains[i].points[j] = null;
			}
			chains[i].times = null;
			chains[i].points = null;
			chains[i].link.release();
			chains[i].link = null;
			chains[i] = null;
		}
		chains = null;
		Runtime.getRuntime().gc();
	}

}
