/**
 * Category keys indexed by category id; MobileMap loads each category's icon from the resource
 * named "/" + key + ".png".
 */
public final class CategoryKeys {
    public static final String[] categoryKeys = new String[]{"street", "region", "metro", "shop", "restaurant", "bank", "monument", "parking", "museum", "touristinfo", "theatre", "club", "auto", "train", "embassy", "police", "hospital", "hotel", "post", "church", "school", "sports", "other", "gas", "green", "water", "building"};

}
