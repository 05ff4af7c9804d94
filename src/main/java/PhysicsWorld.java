// Verlet particle and link store of the lake scene (rods and fishing lines). Positions, lengths, drag
// and inverse masses are Q18 fixed point (see FixedMath). GameScreen.simulate integrates the vertices
// and relaxes the links; this class only holds the data, adds vertices and links in sequence, and
// gives teleports, solver moves, velocity kicks and vector lengths.
public final class PhysicsWorld
{
	/**
	 * No bounds check here: a 101st vertex throws ArrayIndexOutOfBoundsException, and no slot is
	 * ever freed or reused.
	 */
	private static final int MAX_VERTICES = 100;
	private static final int MAX_LINKS = 100;

	public int[] posX = new int[MAX_VERTICES];
	public int[] posY = new int[MAX_VERTICES];
	public int[] prevX = new int[MAX_VERTICES];
	public int[] prevY = new int[MAX_VERTICES];
	public boolean[] pointActive = new boolean[MAX_VERTICES];
	// inverse mass: 0 = fixed, 262144 (1.0) = normal
	public int[] inverseMass = new int[MAX_VERTICES];
	public int[] forceX = new int[MAX_VERTICES];
	public int[] forceY = new int[MAX_VERTICES];
	// fraction of the velocity removed each step, per axis
	public int[] dragX = new int[MAX_VERTICES];
	public int[] dragY = new int[MAX_VERTICES];
	public int vertexCount;

	public boolean[] linkActive = new boolean[MAX_LINKS];
	public int[] linkStart = new int[MAX_LINKS];
	public int[] linkEnd = new int[MAX_LINKS];
	public int[] linkLength = new int[MAX_LINKS];
	public int[] linkStiffness = new int[MAX_LINKS];
	public int linkCount;

	// Adds a vertex at rest at (x, y) in the next slot and returns its index.
	public final int addVertex(int x, int y, int inverseMass)
	{
		int v = vertexCount++;
		posX[v] = x;
		posY[v] = y;
		// An equal previous position means zero velocity, since the integrator's velocity is pos -
		// prev.
		prevX[v] = x;
		prevY[v] = y;
		this.inverseMass[v] = inverseMass;
		forceX[v] = 0;
		forceY[v] = 0;
		dragX[v] = 0;
		dragY[v] = 0;
		pointActive[v] = true;
		return v;
	}

	// Adds an active link from vertex a to vertex b in the next slot and returns its index.
	public final int addLink(int a, int b, int restLength, int stiffness)
	{
		// Same limit as addVertex: a 101st link throws. Neither a nor b is checked against
		// vertexCount.
		int l = linkCount++;
		linkStart[l] = a;
		linkEnd[l] = b;
		linkLength[l] = restLength;
		linkStiffness[l] = stiffness;
		linkActive[l] = true;
		return l;
	}

	// Teleports a vertex: position and previous position, so it keeps no velocity.
	public final void setPosition(int v, int x, int y)
	{
		posX[v] = x;
		posY[v] = y;
		prevX[v] = x;
		prevY[v] = y;
	}

	// Moves a vertex without touching its previous position (constraint solving keeps the motion).
	public final void movePoint(int v, int x, int y)
	{
		posX[v] = x;
		posY[v] = y;
	}

	// Adds (ix, iy) to the vertex's velocity per step.
	public final void push(int v, int ix, int iy)
	{
		// Velocity is pos - prev, so lowering prev by ix raises the next step's motion by ix.
		prevX[v] -= ix;
		prevY[v] -= iy;
	}

	public final void setDrag(int v, int dragXValue, int dragYValue)
	{
		dragX[v] = dragXValue;
		dragY[v] = dragYValue;
	}

	// Length of the vector (dx, dy), all Q18.
	public static int length(int dx, int dy)
	{
		// The squares are taken in long because 1.0 in Q18 squared is already 2^36, far past int.
		long sq = (long) dx * dx + (long) dy * dy;
		long root = 0;
		// Bitwise integer square root. bit starts at the largest power of four in a long and drops
		// to the largest one not above sq, so a zero vector gives 0.
		long bit = 1L << 62;
		while (bit > sq)
		{
			bit >>= 2;
		}
		while (bit != 0)
		{
			if (sq >= root + bit)
			{
				sq -= root + bit;
				root = (root >> 1) + bit;
			}
			else
			{
				root >>= 1;
			}
			bit >>= 2;
		}
		// The root of a Q36 square is Q18. (3.0, 4.0) = (786432, 1048576) gives 1310720, which is
		// 5.0.
		return (int) root;
	}
}
