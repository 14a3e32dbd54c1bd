/*
 * Connection details for a simulated device, identified by a product type and an ID string on top
 * of the base fields. It round-trips through JSON using the base keys plus "ProductType" and "ID".
 * deserialize reaches its JSON constructor when networkType is SIM, and its capabilities are
 * looked up from the product type.
 */
package com.ralrevio.connector.conn.connections.params;

import com.ralrevio.connector.capabilities.Capability.CapabilityType;

import java.util.Collection;

import logging.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

import products.ProductCapabilities;

/**
 * Connection params for simulated devices.
 */
public class SimConnectionParams extends ConnectionParams {

    @SuppressWarnings("unused")
    private static final Logger2 log = new Logger2("SIMConnectionParams");

    private final ProductType productType;

    private final String id;

    /**
     * The base constructor reads the shared keys first. The capitalized keys here must match
     * toJsonObject exactly, or the read throws JSONException and deserialize returns null.
     */
    protected SimConnectionParams(JSONObject json) throws JSONException {
        super(json);

        this.productType = Enum.valueOf(ProductType.class, json.getString("ProductType"));
        this.id = json.getString("ID");
    }

    @Override
    protected JSONObject toJsonObject() throws JSONException {
        JSONObject json = super.toJsonObject();

        json.put("ProductType", productType.name());
        json.put("ID", id);

        return json;
    }

    @Override
    public Collection<CapabilityType> getCapabilities() {
        // Capabilities depend only on the product type, so two instances with the same product
        // type report the same set through supportsCapability.
        return ProductCapabilities.getCapabilityTypes(productType);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public ProductType getProductType() {
        return productType;
    }

    /**
     * Starts from the base hash of network and sensor type and folds in id and product type,
     * matching the fields that equals compares.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((productType == null) ? 0 : productType.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj)
            return true;

        // super.equals already rejects null, a different class, and a different network or sensor
        // type before the subclass fields are compared, so the cast below cannot fail.
        if (!super.equals(obj)) {
            return false;
        }

        if (getClass() != obj.getClass())
            return false;

        SimConnectionParams other = (SimConnectionParams) obj;

        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;

        if (productType != other.productType)
            return false;

        return true;
    }

    @Override
    public String toString() {
        return "SIMConnectionParams [mProductType=" + productType + ", mID=" + id + "]";
    }

}
