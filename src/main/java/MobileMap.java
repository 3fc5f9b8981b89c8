/*
 * Loads the whole city map from the /city.map resource when the MIDlet is constructed and keeps it
 * for the screens, which reach it through canvas.map. Places carry a name and category and own
 * polyline segments per detail level; segments are also indexed by an 8 by 8 grid of map cells,
 * and a graph of nodes and edges pointing at those segments serves routing. findPlaceIndex
 * searches places by name, while the two route searches run a queue-based search over the graph,
 * keeping working costs and parents in the nodes themselves.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class MobileMap extends MIDlet {
    /**
     * Screens compare commands by reference against these shared instances, so a newly built
     * Command with the same label would not match.
     */
    static final Command backCommand = new Command("Назад", Command.BACK, 1);
    static final Command exitCommand = new Command("Изход", Command.BACK, 2);
    static final Command searchCommand = new Command("Търсене", Command.SCREEN, 1);
    static final Command indexCommand = new Command("Индекс", Command.SCREEN, 2);
    static final Command zoomInCommand = new Command("Увеличи", Command.SCREEN, 3);
    static final Command zoomOutCommand = new Command("Намали", Command.SCREEN, 3);
    static final Command routeDescriptionCommand = new Command("Описание на пътя", Command.SCREEN, 4);
    static final Command routeStartCommand = new Command("Начало на път", Command.SCREEN, 5);
    static final Command routeEndCommand = new Command("Край на път", Command.SCREEN, 5);
    static final Command fastestRouteCommand = new Command("Най-бърз път", Command.SCREEN, 6);
    static final Command shortestRouteCommand = new Command("Най-кратък път", Command.SCREEN, 7);
    static final Command helpCommand = new Command("Помощ", Command.SCREEN, 8);
    static final Command overviewCommand = new Command("Общ план", Command.SCREEN, 9);

    /**
     * Indexed by category id; an entry stays null when its icon resource cannot be loaded.
     */
    final Image[] images = new Image[CategoryKeys.categoryKeys.length];
    final int[] categoryCounts = new int[CategoryKeys.categoryKeys.length];

    int levelCount;
    int[] levelSizes;
    Place[] places;
    /**
     * Indexed [cellX][cellY]; each cell lists the segments whose bounding box overlaps it, so one
     * segment can appear in several cells.
     */
    RouteSegment[][][] segmentGrid;
    /**
     * Routing graph nodes; their cost and parent fields are overwritten by each route search.
     */
    TreeNode[] nodes;

    /**
     * Requires places sorted by name in String.compareTo order. Returns the first name at or after
     * the text if it starts with the text, else the first name containing it anywhere, else
     * places.length. Example: for names Ala, Bor, Cedar and text Bo the search stops at index 1,
     * and Bor starts with Bo, so 1 is returned; for text or it ends past the end, and the scan
     * then finds or inside Bor.
     */
    final int findPlaceIndex(String text) {
        int low = 0;
        int length = this.places.length;
        int high = length;

        // binary search for the first name not less than the text
        while(low < high) {
            // Addition binds tighter than the shift, so this is (low + high) >>> 1; the unsigned
            // shift keeps the midpoint non-negative even if the sum overflows.
            int mid = low + high >>> 1;
            if (text.compareTo(this.places[mid].name) <= 0) {
                high = mid;
            } else {
                low = mid + 1;
            }
        }

        if (high == length || !this.places[high].name.startsWith(text)) {
            // no name starts with the text: take the first one containing it
            for(int i = 0; i < length; ++i) {
                if (this.places[i].name.indexOf(text) >= 0) {
                    return i;
                }
            }

            // nothing matches
            return length;
        }

        // Reached only when the name at high starts with the text.
        return high;
    }

    /**
     * Reads the file strictly in this order: places, grid cell sizes, segments level by level,
     * then nodes with their edges; a missing resource or a read past the end makes construction
     * fail with an exception.
     */
    public MobileMap() throws Exception {
        for(int i = 0; i < CategoryKeys.categoryKeys.length; ++i) {
            // A missing icon is skipped and its slot left null, so list entries for that category
            // show no image.
            try {
                this.images[i] = Image.createImage("/" + CategoryKeys.categoryKeys[i] + ".png");
            } catch (IOException e) {
            }
        }
        DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/city.map"));
        int placeCount = dataInputStream.readShort() & 0xFFFF;
        this.places = new Place[placeCount];

        for(int p = 0; p < placeCount; ++p) {
            Place place = new Place();
            // The place's segment array is sized here and filled later, as segments arrive,
            // through segmentFill.
            place.segments = new RouteSegment[dataInputStream.readByte() & 255];
            place.categoryId = dataInputStream.readByte();
            // The signed category byte is used directly as an index, so it must lie within the
            // category tables.
            this.categoryCounts[place.categoryId]++;
            byte[] nameBytes = new byte[dataInputStream.readByte() & 255];

            for(int b = 0; b < nameBytes.length; ++b) {
                nameBytes[b] = dataInputStream.readByte();
            }

            place.name = CategoryLabels.decodeBytes(nameBytes);
            this.places[p] = place;
        }

        this.segmentGrid = new RouteSegment[8][8][];

        for(int gx = 0; gx < 8; ++gx) {
            for(int gy = 0; gy < 8; ++gy) {
                // Cell sizes come first so each cell array can be allocated exactly and filled in
                // place through gridFill; each count must match the number of segments that later
                // touch that cell.
                this.segmentGrid[gx][gy] = new RouteSegment[dataInputStream.readShort() & 0xFFFF];
            }
        }

        this.levelCount = dataInputStream.readByte();
        this.levelSizes = new int[this.levelCount];

        int[][] gridFill = new int[8][8];
        short[] segmentFill = new short[placeCount];

        for(int level = 0; level < this.levelCount; ++level) {
            int segmentCount = dataInputStream.readShort() & 0xFFFF;
            this.levelSizes[level] = segmentCount;

            for(int s = 0; s < segmentCount; ++s) {
                RouteSegment segment = new RouteSegment();
                segment.placeIndex = dataInputStream.readShort();
                // Segments are appended to their place in file order, and that order is what the
                // per-place segment number in each edge record refers to.
                this.places[segment.placeIndex].segments[segmentFill[segment.placeIndex]++] = segment;
                segment.level = (byte)level;
                int pointCount = dataInputStream.readByte() & 255;
                segment.xs = new short[pointCount];
                segment.ys = new short[pointCount];
                int minX = Integer.MAX_VALUE;
                int minY = Integer.MAX_VALUE;
                int maxX = Integer.MIN_VALUE;
                int maxY = Integer.MIN_VALUE;

                for(int pt = 0; pt < pointCount; ++pt) {
                    int x = dataInputStream.readShort() & 0xFFFF;
                    int y = dataInputStream.readShort() & 0xFFFF;
                    if (x < minX) {
                        minX = x;
                    }

                    if (x > maxX) {
                        maxX = x;
                    }

                    if (y < minY) {
                        minY = y;
                    }

                    if (y > maxY) {
                        maxY = y;
                    }

                    // Coordinates above 32767 wrap to negative values in these short arrays, so
                    // code reading them needs & 0xFFFF to get the 0 to 65535 range back.
                    segment.xs[pt] = (short)x;
                    segment.ys[pt] = (short)y;
                }

                // register the segment in every grid cell its bounding box touches
                int cellMinX = minX >>> 13;
                // Each cell spans 8192 units, so the unsigned 16-bit range maps to cells 0 to 7.
                // Example: x from 10000 to 20000 covers cells 10000 >>> 13 = 1 through 20000 >>>
                // 13 = 2.
                int cellMaxX = maxX >>> 13;
                int cellMinY = minY >>> 13;
                int cellMaxY = maxY >>> 13;

                for(int cx = cellMinX; cx <= cellMaxX; ++cx) {
                    for(int cy = cellMinY; cy <= cellMaxY; ++cy) {
                        this.segmentGrid[cx][cy][gridFill[cx][cy]++] = segment;
                    }
                }
            }
        }

        int nodeCount = dataInputStream.readShort() & 0xFFFF;
        // All nodes exist before any edge is read, so an edge can point at a node that appears
        // later in the file.
        TreeNode[] nodes = new TreeNode[nodeCount];
        this.nodes = nodes;

        for(int n = 0; n < nodeCount; ++n) {
            nodes[n] = new TreeNode();
        }

        for(int n = 0; n < nodeCount; ++n) {
            TreeNode node = nodes[n];
            node.x = dataInputStream.readShort();
            node.y = dataInputStream.readShort();
            int edgeCount = dataInputStream.readByte() & 255;
            node.edges = new RouteEdge[edgeCount];

            for(int e = 0; e < edgeCount; ++e) {
                RouteEdge edge = new RouteEdge();
                node.edges[e] = edge;
                edge.target = nodes[dataInputStream.readShort() & 0xFFFF];
                // Java evaluates left to right, so the place index is read before the segment
                // number within that place.
                edge.segment = this.places[dataInputStream.readShort() & 0xFFFF].segments[dataInputStream.readByte() & 255];
                // Length and time are stored signed, but the route searches mask them with 0xFFFF
                // and treat them as 0 to 65535.
                edge.length = dataInputStream.readShort();
                edge.time = dataInputStream.readShort();
            }
        }

        dataInputStream.close();
    }

    /**
     * Label-correcting search with a FIFO queue that minimizes the sum of edge lengths; a node is
     * queued again whenever its cost improves, and candidates not cheaper than finish's best cost
     * so far are dropped. Returns null when finish is never reached; otherwise the edges run from
     * start to finish, the distance is finish's cost and the time is the sum of edge times.
     */
    final RouteInfo findShortestRoute(TreeNode start, TreeNode finish) {
        TreeNode[] nodes = this.nodes;

        for(int i = 0; i < nodes.length; ++i) {
            nodes[i].cost = Integer.MAX_VALUE;
        }

        start.cost = 0;
        // Cost -1 has the sign bit set, so finish is never queued or expanded, and masked it reads
        // as Integer.MAX_VALUE, an unreached cost; it stays exactly -1 only if no edge ever
        // improves it.
        finish.cost = -1;
        ObjectQueue queue = new ObjectQueue();
        queue.enqueue(start);

        // Prints the place names of the edges at start and finish to standard output; the search
        // does not depend on it.
        System.out.println("Start point at:");
        for (int i = 0; i < start.edges.length; ++i) {
            System.out.print(" " + this.places[start.edges[i].segment.placeIndex].name);
        }
        System.out.println("Finish point at:");
        for (int i = 0; i < finish.edges.length; ++i) {
            System.out.print(" " + this.places[finish.edges[i].segment.placeIndex].name);
        }
        System.out.println();

        // the sign bit of a cost marks a node that is waiting in the queue
        while(queue.size() != 0) {
            TreeNode node = (TreeNode)queue.dequeue();
            // Clearing the sign bit marks the node as out of the queue while keeping its cost.
            node.cost &= Integer.MAX_VALUE;
            RouteEdge[] edges = node.edges;

            for(int i = 0; i < edges.length; ++i) {
                TreeNode target = edges[i].target;
                int cost;
                // Example: a node at cost 100 and an edge length stored as (short) -1 give 100 +
                // 65535 = 65635, which is kept only if it beats both finish's and target's current
                // cost.
                if ((cost = node.cost + (edges[i].length & 0xFFFF)) < (finish.cost & Integer.MAX_VALUE) && cost < (target.cost & Integer.MAX_VALUE)) {
                    // A non-negative cost means the target is not already queued, so it is added
                    // only once; a queued target just has its cost lowered in place.
                    if (target.cost >= 0) {
                        queue.enqueue(target);
                    }

                    if (node == target) {
                        throw new Error();
                    }

                    // Setting the sign bit marks an ordinary node as queued and records that
                    // finish has been reached; a cost of 500 is stored as 500 | Integer.MIN_VALUE
                    // and read back with a mask.
                    target.cost = cost | Integer.MIN_VALUE;
                    target.parent = node;
                }
            }
        }

        if (finish.cost == -1) {
            return null;
        } else {
            finish.cost &= Integer.MAX_VALUE;
            Vector path = new Vector();
            TreeNode node = finish;
            int totalTime = 0;
            TreeNode parent;

            // Walks parent links back to start, taking at each step the first edge of the parent
            // whose target is the current node, so edges are collected finish first.
            do {
                parent = node.parent;
                RouteEdge[] edges = parent.edges;
                int e;
                for(e = 0; node != edges[e].target; ++e) {
                }

                RouteEdge edge = edges[e];
                path.addElement(edge);
                totalTime += edge.time & 0xFFFF;
                node = parent;
            } while(parent != start);

            RouteEdge[] route = new RouteEdge[path.size()];

            for(int i = 0; i < route.length; ++i) {
                // Reverses the collected edges: e3, e2, e1 become e1, e2, e3, running from start.
                route[i] = (RouteEdge)path.elementAt(route.length - i - 1);
            }

            return new RouteInfo(start, finish, route, finish.cost, totalTime);
        }
    }

    /**
     * Same search as findShortestRoute but weighting edges by time; candidates are compared only
     * with the target's cost and not cut off by finish's, so every node reachable from start is
     * explored. Distance is the summed edge lengths and time is finish's cost.
     */
    final RouteInfo findFastestRoute(TreeNode start, TreeNode finish) {
        TreeNode[] nodes = this.nodes;

        for(int i = 0; i < nodes.length; ++i) {
            nodes[i].cost = Integer.MAX_VALUE;
        }

        start.cost = 0;
        finish.cost = -1;
        ObjectQueue queue = new ObjectQueue();
        queue.enqueue(start);

        // the sign bit of a cost marks a node that is waiting in the queue
        while(queue.size() != 0) {
            TreeNode node = (TreeNode)queue.dequeue();
            node.cost &= Integer.MAX_VALUE;
            RouteEdge[] edges = node.edges;

            for(int i = 0; i < edges.length; ++i) {
                TreeNode target = edges[i].target;
                int cost;
                if ((cost = node.cost + (edges[i].time & 0xFFFF)) < (target.cost & Integer.MAX_VALUE) && cost < (target.cost & Integer.MAX_VALUE)) {
                    if (target.cost >= 0) {
                        queue.enqueue(target);
                    }

                    target.cost = cost | Integer.MIN_VALUE;
                    target.parent = node;
                }
            }
        }

        if (finish.cost == -1) {
            return null;
        } else {
            finish.cost &= Integer.MAX_VALUE;
            Vector path = new Vector();
            TreeNode node = finish;
            int totalLength = 0;
            TreeNode parent;

            do {
                parent = node.parent;
                RouteEdge[] edges = parent.edges;
                int e;
                for(e = 0; node != edges[e].target; ++e) {
                }

                RouteEdge edge = edges[e];
                path.addElement(edge);
                totalLength += edge.length & 0xFFFF;
                node = parent;
            } while(parent != start);

            RouteEdge[] route = new RouteEdge[path.size()];

            for(int i = 0; i < route.length; ++i) {
                route[i] = (RouteEdge)path.elementAt(route.length - i - 1);
            }

            return new RouteInfo(start, finish, route, totalLength, finish.cost & Integer.MAX_VALUE);
        }
    }

    protected void destroyApp(boolean unconditional) {
    }

    protected void pauseApp() {
    }

    /**
     * Each call builds a new MapCanvas bound to this MIDlet; the forms reach the loaded map back
     * through canvas.map.
     */
    protected void startApp() {
        new MapCanvas(this);
    }

    /**
     * notifyDestroyed does not invoke destroyApp itself, so it is called first to run the cleanup
     * step.
     */
    public final void quit() {
        this.destroyApp(true);
        this.notifyDestroyed();
    }
}
