/*
 * Holds one recipe's nine text fields with getters and setters; only the ID, name, content and
 * image path can be read back through this class.
 */
package unnamed;

/**
 * One stored recipe. The fields are named as the service's keys, and queries name them so
 * ("ItemID").
 */
public class RecipeItem {

    /**
     * The field names keep the capitalised service keys while the accessors use camel case, so
     * getItemId and setItemId read and write the ItemID field.
     */
    private String ItemID;
    private String CategoryID;
    private String CategoryName;
    private String ItemName;
    private String ItemContent;
    private String CreatedBy;
    private String CreatedDate;
    private String SubCategoryName;
    private String ImagePath;

    public String getItemId() {
        return ItemID;
    }

    public void setItemId(String itemId) {
        ItemID = itemId;
    }

    /**
     * Category ID, category name, creator, creation date and subcategory name are only set here;
     * no getter reads them back.
     */
    public void setCategoryId(String categoryId) {
        CategoryID = categoryId;
    }

    public void setCategoryName(String categoryName) {
        CategoryName = categoryName;
    }

    public String getItemName() {
        return ItemName;
    }

    public void setItemName(String itemName) {
        ItemName = itemName;
    }

    public String getItemContent() {
        return ItemContent;
    }

    public void setItemContent(String itemContent) {
        ItemContent = itemContent;
    }

    public void setCreatedBy(String createdBy) {
        CreatedBy = createdBy;
    }

    public void setCreatedDate(String createdDate) {
        CreatedDate = createdDate;
    }

    public void setSubCategoryName(String subCategoryName) {
        SubCategoryName = subCategoryName;
    }

    public String getImagePath() {
        return ImagePath;
    }

    public void setImagePath(String imagePath) {
        ImagePath = imagePath;
    }
}
