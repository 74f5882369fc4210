// page side of the bridge
