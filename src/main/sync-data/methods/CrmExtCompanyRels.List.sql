SELECT CompanyId, ExtCompanyId FROM CrmExtCompanyRels
